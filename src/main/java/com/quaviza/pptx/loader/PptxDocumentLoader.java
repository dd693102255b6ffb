/*
 * Opens a presentation archive, indexes its entries by name, and parses its XML parts into a
 * PresentationDocument with one shared XmlReader, adding a handler per part, parsing, then
 * removing it. load opens the archive, creates the reader, then reads root relationships,
 * presentation info, tables, theme, table styles and master relations in that order. Slides are
 * read on demand: getSlide finds a slide's relationship id, createSlideContext loads its
 * relations, VML images, layout and slide XML, and the parse context turns that into a PageData.
 * While a part is parsed, one of several relation fields is set so saveImage can resolve image ids
 * against that part's relations.
 */
package com.quaviza.pptx.loader;

import android.content.res.AssetManager;
import android.text.TextUtils;

import com.quaviza.common.ReaderEngine;
import com.quaviza.common.DocumentException;
import com.quaviza.common.ErrorCode;
import com.quaviza.node.ParsedNode;
import com.quaviza.node.PathUtil;
import com.quaviza.chart.series.ChartGroup;
import com.quaviza.model.diagram.PresentationModel;
import com.quaviza.model.diagram.ReferenceNode;
import com.quaviza.model.diagram.ShapeBuilder;
import com.quaviza.model.drawing.DiagramShapes;
import com.quaviza.parser.ThemeParser;
import com.quaviza.parser.chart.LayoutParser;
import com.quaviza.parser.diagram.DiagramDrawingParser;
import com.quaviza.parser.diagram.DiagramParser;
import com.quaviza.parser.diagram.PartParser;
import com.quaviza.parser.diagram.SlidePartParser;
import com.quaviza.pptx.entry.EntryHandler;
import com.quaviza.pptx.entry.EntryReader;
import com.quaviza.pptx.model.PresentationDocument;
import com.quaviza.pptx.model.PresentationInfo;
import com.quaviza.pptx.model.PresentationRelations;
import com.quaviza.pptx.model.RelationTable;
import com.quaviza.pptx.model.SlideCollection;
import com.quaviza.pptx.model.SlideLayoutRelations;
import com.quaviza.pptx.model.VmlDrawingParser;
import com.quaviza.pptx.model.ref.SlideMasterRef;
import com.quaviza.pptx.model.ref.SlideRef;
import com.quaviza.pptx.model.rels.RelationStore;
import com.quaviza.pptx.model.slide.SlideContext;
import com.quaviza.pptx.model.slide.SlideLayoutGroup;
import com.quaviza.pptx.page.PageData;
import com.quaviza.pptx.parse.ParseContext;
import com.quaviza.util.FileUtil;
import com.quaviza.xml.XmlException;
import com.quaviza.xml.reader.XmlReader;
import com.tencent.archiver.a.a.a_2;
import com.tencent.archiver.b.a;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PptxDocumentLoader {
	public static String jsLibraryDir = "pptxJsLibrarys";
	public static String jsLibraryZipName = "pptxJsLibrarys.zip";
	/**
	 * Opened by openArchive and closed and dropped by release; getEntrySize and getFileCount read
	 * from it directly.
	 */
	private a_2 archive = null;
	/**
	 * Entry name, without a leading slash, to archive entry. Rebuilt on each openArchive and
	 * filled only when the archive type check there passes, so otherwise openStream finds nothing.
	 */
	private HashMap entryMap = null;
	/**
	 * Shared by most parse steps: a handler is added before parse and removed after, so the next
	 * step's handler does not receive this part's events. parseRelatedPart, parseDiagramDrawing,
	 * parseSlidePart and parseChart build their own reader instead.
	 */
	private XmlReader xmlReader = null;
	private String outputDir = "";

	public static boolean DEBUG = false;

	// Load data
	public PresentationDocument presentation = null;
	public int startIndex = 1;
	/**
	 * Set by createSlideContext and cleared by getSlide; the last fallback in saveImage and the
	 * source of chart targets in parseChart.
	 */
	public SlideContext slideContext = null;
	/**
	 * Points at the layout group being read by parseSlideLayout; createSlideContext clears it
	 * afterwards.
	 */
	public SlideLayoutGroup layoutGroup = null;
	/**
	 * Holds a master's relation store only while loadSlideMaster parses that master, so its images
	 * resolve through it.
	 */
	public RelationStore slideRels = null;
	/**
	 * Set from a diagram drawing's rels while parseDiagramDrawing reads the drawing and cleared
	 * before it returns.
	 */
	public ReferenceNode diagramDrawing = null;
	/**
	 * Set from the theme's rels while the theme part is parsed; cleared in the finally blocks of
	 * parseTheme and loadTheme.
	 */
	public PresentationRelations themeRels = null;
	/**
	 * Holds a chart part's relations while parseChart reads the chart, and is checked first in
	 * saveImage.
	 */
	public SlideLayoutRelations layoutRels = null;
	public int pageStart = 1;
	/**
	 * Read by clearCache; when true, cached layouts are dropped before masters are parsed and
	 * before each slide context is built.
	 */
	private boolean cacheEnabled = false;
	private ParseContext parseContext = null;

	public ErrorCode resultCode = ErrorCode.NONE;
	public boolean loaded = false;
	private ReaderEngine context;

	public PptxDocumentLoader(ReaderEngine engine) {
		this.context = engine;
	}

	public void setParseContext(ParseContext cxt) {
		this.parseContext = cxt;
	}

	public void setCacheEnabled(boolean YesOrNo) {
		this.cacheEnabled = YesOrNo;
	}

	public boolean isCacheEnabled() {
		return cacheEnabled;
	}

	/**
	 * With caching enabled, the parsed layouts are dropped before the masters and each slide are
	 * read, and each slide reads its layout again.
	 */
	public void clearCache() {
		if (this.cacheEnabled)
			presentation.clearSlideLayouts();
	}

	public void releaseEntry(String name) {
		if (name != null && name.charAt(0) == '/') {
			name = name.substring(1);
		}

		a ze = (a) entryMap.get(name);
		ze.mP();
	}

	/**
	 * Deletes any file already at path, then reports success only when the entry call returns 0.
	 * An exception of any kind yields false.
	 */
	private boolean extractToFile(String name, String path) {
		if (name != null && name.charAt(0) == '/') {
			name = name.substring(1);
		}

		a ze = (a) entryMap.get(name);
		boolean result = false;

		try {
			FileUtil.deleteFile(path);
			int ret = ze.bx(path);
			result = (ret == 0);
		} catch (Exception e) {
		}

		return result;
	}

	/**
	 * Strips one leading slash so "/ppt/x.xml" and "ppt/x.xml" map to the same entry. Returns null
	 * when the name has no entry or opening throws IOException.
	 */
	private InputStream openStream(String name) {
		if (name != null && name.charAt(0) == '/') {
			name = name.substring(1);
		}

		InputStream result = null;
		a ze = (a) entryMap.get(name);
		if (ze != null) {
			try {
				result = ze.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * After this, openStream and the parse steps have no archive, map or reader until load runs
	 * again. archive is set to null even when closing throws.
	 */
	public void release() {
		try {
			if (archive != null) {
				archive.mJ();
				archive = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			archive = null;
		}

		entryMap = null;
		xmlReader = null;
	}

	// 基础属性读取
	public void load(String fileName) throws DocumentException {
		// The archive must be indexed and the reader created before parsePackage, which reads
		// every part through them. openArchive throws FILE_NOT_FOUND or OPEN_FAILED.
		openArchive(fileName);
		createParser();
		parsePackage();
	}

	public void setOutputDir(String path) {
		outputDir = path;
	}

	/**
	 * Order matters. Root rels give the presentation path. The presentation info and its relations
	 * are needed for tables, theme, table styles and masters. Only parsePresentation's failure aborts
	 * loading; the other steps log errors and continue.
	 */
	private void parsePackage() throws DocumentException {
		// Created first so every later step stores its result on it. The document gets this
		// loader.
		this.presentation = new PresentationDocument(this);

		// 1. 加载ROOT TREL
		parseRootRelationships();

		// 2. 加载PRESENTATION 对象
		parsePresentation();

		// 3. 加载table 对象
		parseTables();

		// 4. 加载THEME 对象
		parseTheme();

		// 5. load tableStyles
		parseTableStyles();

		// 6. load slideMaster
		parseSlideMasters();

		// 7. final touch;
		finishParse();
	}

	/**
	 * Reads "_rels/.rels" into the document's root relations. Any failure is printed and loading
	 * continues with those relations unset.
	 */
	private void parseRootRelationships() {
		try {
			InputStream input = openStream("_rels/.rels");
			RootRelsParser readFactory = new RootRelsParser(this.parseContext);
			xmlReader.addHandler(readFactory);
			xmlReader.parse(input);
			xmlReader.removeHandler(readFactory);
			input.close();
			presentation.setRootRelations(readFactory.getResult());
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the presentation part named by the presentation info and gives the parser the info's
	 * base path for resolving targets. With no info node it returns without error. IO or XML
	 * errors become PARSE_FAILED.
	 */
	private void parsePresentation() throws DocumentException {
		try {
			//获取presentation.xml
			ParsedNode presentationNode = presentation.getPresentationInfo();
			if (presentationNode != null) {
				PresentationInfo presentationinfo = (PresentationInfo) presentationNode;
				String key = presentationinfo.getPresentationPath();
				String path = presentationinfo.getBasePath();
				InputStream input = openStream(key);
				PartWithPathParser readFactory = new PartWithPathParser(this.parseContext);
				readFactory.setPath(path);
				xmlReader.addHandler(readFactory);
				xmlReader.parse(input);
				xmlReader.removeHandler(readFactory);
				input.close();
				presentation.setPresentation(readFactory.getResult());
			}
		} catch (IOException e) {
			e.printStackTrace();
			throw new DocumentException(ErrorCode.PARSE_FAILED);
		} catch (XmlException e) {
			e.printStackTrace();
			throw new DocumentException(ErrorCode.PARSE_FAILED);
		}
	}

	/**
	 * Without a ReaderEngine or its assets this does nothing. presentation must already exist.
	 */
	public void loadDefaultTableStyles() { //导入默认的表格样式
		// Reads the bundled asset style/default_tableStyles.xml. Without an engine or asset
		// manager nothing happens. Any exception is printed and the default styles stay unset.
		try {
			AssetManager resources = null;
			if (this.context != null) {
				resources =  this.context.getAssets();
			}
			if (resources != null) {
				InputStream input = resources.open("style/" + "default_tableStyles.xml");
				TableStyleParser readFactory = new TableStyleParser(this.parseContext);
				xmlReader.addHandler(readFactory);
				xmlReader.parse(input);
				xmlReader.removeHandler(readFactory);
				presentation.setDefaultTableStyles(readFactory.getResult());
				input.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A null or empty table styles path, or a path with no archive entry, skips this step. The
	 * path is normalized before lookup. IO and XML errors are printed.
	 */
	private void parseTableStyles() {
		try {
			ParsedNode presentationRels = presentation.getPresentationRelations();
			if (presentationRels != null) {
				String tableStylesKey = ((PresentationRelations) presentationRels).getTableStylesPath();
				if (!TextUtils.isEmpty(tableStylesKey)) {
					InputStream input = null;
					tableStylesKey = PathUtil.normalizePath(tableStylesKey);
					input = openStream(tableStylesKey);
					if (input != null) {
						TableStyleParser readFactory = new TableStyleParser(this.parseContext);
						xmlReader.addHandler(readFactory);
						xmlReader.parse(input);
						xmlReader.removeHandler(readFactory);
						presentation.setDeckTableStyles(readFactory.getResult());
						input.close();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the theme's rels before the theme itself. The inner Throwable catch keeps a failure in
	 * the rels from stopping the theme part from being read.
	 */
	private void parseTheme() {
		try {
			ParsedNode presentationRels = presentation.getPresentationRelations();
			if (presentationRels != null) {
				String themeKey = ((PresentationRelations) presentationRels).getThemePath();
				if (themeKey != null) {
					// Load theme rels
					themeKey = PathUtil.normalizePath(themeKey);
					try {
						String relPath = PathUtil.getRelsPath(themeKey);
						InputStream input = openStream(relPath);
						if (input != null) {
							PartWithPathParser readFactory = new PartWithPathParser(this.parseContext);
							// Targets in the theme's rels resolve against the fixed folder
							// "ppt/theme", not the theme path's own folder.
							readFactory.setPath("ppt/theme");
							xmlReader.addHandler(readFactory);
							xmlReader.parse(input);
							xmlReader.removeHandler(readFactory);
							input.close();
							// themeRels stays set while the theme XML is parsed, so theme images
							// resolve through it. It is cleared once the theme is read or fails.
							themeRels = (PresentationRelations) readFactory.getResult();
						}
					} catch (Throwable e) {
						e.printStackTrace();
					}

					InputStream input = openStream(themeKey);
					if (input != null) {
						ThemeParser readFactory = new ThemeParser(this.parseContext);
						xmlReader.addHandler(readFactory);
						xmlReader.parse(input);
						xmlReader.removeHandler(readFactory);
						presentation.setTheme(readFactory.getResult());
						// Stored both as the current theme and under its normalized path, so later
						// lookups by path find it.
						presentation.putTheme(themeKey, readFactory.getResult());
						input.close();
					}

				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		} finally {
			themeRels = null;
		}
	}

	/**
	 * Reads a theme named by path, as parseTheme does, and replaces the current theme with it. A
	 * null path does nothing. Errors while reading the rels are caught by the inner block, so the
	 * theme part is still read.
	 */
	public void loadTheme(String themePath) {
		if (themePath == null)
			return;
		try {
			themePath = PathUtil.normalizePath(themePath);
			try {
				String relPath = PathUtil.getRelsPath(themePath);
				InputStream input = openStream(relPath);
				PartWithPathParser readFactory = new PartWithPathParser(this.parseContext);
				readFactory.setPath("ppt/theme");
				xmlReader.addHandler(readFactory);
				xmlReader.parse(input);
				xmlReader.removeHandler(readFactory);
				input.close();
				themeRels = (PresentationRelations) readFactory.getResult();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			InputStream input = openStream(themePath);
			if (input != null) {
				ThemeParser readFactory = new ThemeParser(this.parseContext);
				xmlReader.addHandler(readFactory);
				xmlReader.parse(input);
				xmlReader.removeHandler(readFactory);
				presentation.setTheme(readFactory.getResult());
				presentation.putTheme(themePath, readFactory.getResult());
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		} finally {
			themeRels = null;
		}
	}

	/**
	 * The tables path comes from the presentation info. IO and XML errors are printed and tables
	 * stay unset.
	 */
	private void parseTables() {
		try {
			ParsedNode presentationNode = presentation.getPresentationInfo();
			if (presentationNode != null) {
				PresentationInfo info = (PresentationInfo) presentationNode;
				String path = info.getTablesPath();
				InputStream input = openStream(path);
				TablesParser readFactory = new TablesParser(this.parseContext);
				xmlReader.addHandler(readFactory);
				xmlReader.parse(input);
				xmlReader.removeHandler(readFactory);
				input.close();
				presentation.setTables(readFactory.getResult());
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		}
	}

	// 处理幻灯片的母版
	private void parseSlideMaster(String relId) {
		try {
			ParsedNode presentationNode = presentation.getPresentationInfo();
			if (presentationNode != null) {
				String basePath = ((PresentationInfo) presentationNode).getBasePath();
				ParsedNode presentationRels = presentation.getPresentationRelations();
				if (presentationRels != null) {
					String relPath = ((PresentationRelations) presentationRels).getMasterRelsPath(
							relId,
							basePath);
					String masterFolder = ((PresentationRelations) presentationRels)
							.getMasterBasePath(relId, basePath);
					if (relPath != null) {
						InputStream input = openStream(relPath);
						SlideMasterParser readFactory = new SlideMasterParser(this.parseContext);
						readFactory.setPath(masterFolder);
						xmlReader.addHandler(readFactory);
						xmlReader.parse(input);
						xmlReader.removeHandler(readFactory);
						ParsedNode masterRels = readFactory.getResult();
						input.close();
						if (masterRels != null) {
							String slideMasterPath = ((PresentationRelations) presentationRels).getMasterPath(
									relId,
									basePath);
							if (slideMasterPath != null) {
								RelationStore relations = new RelationStore();
								presentation.putMasterRelations(relId, relations);
								relations.setAttribute("sldMaster", slideMasterPath);
								relations.setChild("Relationship", masterRels);
							}
						}
					}
				}
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
	}

	/**
	 * slideRels is set to the store while the master XML is parsed, so images in the master
	 * resolve through the master's rels. The parsed master gets the rels copied as its
	 * "Relationship" child and is cached on the store under "sldMaster". The finally clears
	 * slideRels on every exit, including the early returns. Returns null when the store has no
	 * master path or parsing fails.
	 */
	public ParsedNode loadSlideMaster(RelationStore store) {
		slideRels = store;
		ParsedNode result = null;
		try {
			String path = store.getAttribute("sldMaster");
			if (path == null)
				return null;
			InputStream input = openStream(path);
			MasterParser readFactory = new MasterParser(this.parseContext);
			xmlReader.addHandler(readFactory);
			xmlReader.parse(input);
			xmlReader.removeHandler(readFactory);
			input.close();
			result = readFactory.getResult();
			if (result == null)
				return null;
			result.setChild("Relationship",
					store.getChild("Relationship"));

			store.setChild("sldMaster", result);
		} catch (Throwable e) {
			e.printStackTrace();
		} finally {
			slideRels = null;
		}
		return result;
	}

	/**
	 * Drops cached layouts first when caching is on. Null items and refs without a relationship id
	 * are skipped.
	 */
	private void parseSlideMasters() {
		clearCache();
		SlideCollection slides = presentation.getSlideCollection();
		if (slides != null) {
			ParsedNode slidesNode = slides.getSlideMasters();
			if (slidesNode != null && slidesNode.children != null) {
				Iterator it = slidesNode.children.iterator();
				while (it.hasNext()) {
					Object item = it.next();
					if (item != null) {
						String relId = ((SlideMasterRef) item).getRelId();
						if (relId != null) {
							parseSlideMaster(relId);
							slideRels = null;
						}
					}
				}
			}
		}
	}

	private void finishParse() {
	}

	/**
	 * Maps a zero-based slide index to its relationship id. A negative index, a missing slide
	 * list, or an index at or past the count gives null; with three slides, index 3 gives null.
	 */
	private String getSlideRelId(int slide) {
		if (slide < 0)
			return null;

		SlideCollection slides = presentation.getSlideCollection();
		if (slides == null)
			return null;

		String slideRef = null;
		ParsedNode slidesNode = slides.getSlides();
		if (slidesNode != null && slidesNode.children != null
				&& (slide < slidesNode.children.size())) {
			ParsedNode part = slidesNode.getChildAt(slide);
			if (part != null) {
				slideRef = ((SlideRef) part).getRelId();
			}
		}

		return slideRef;
	}

	/**
	 * createPage is called even when no relationship id or slide context was found, with a null
	 * context, so the parse context decides what a missing slide yields. slideContext is cleared
	 * afterwards so later saveImage calls do not resolve against this slide. Returns null when no
	 * parse context is set.
	 */
	public PageData getSlide(int slide) {
		PageData result = null;
		String relId = getSlideRelId(slide);
		SlideContext slideCont = null;
		if (relId != null) {
			slideCont = createSlideContext(relId);
			if (slideCont != null)
				slideCont.setIndex(slide);
		}
		if (this.parseContext != null) {
			result = this.parseContext.createPage(slide, slideCont);
		}
		slideContext = null;
		return result;
	}

	/**
	 * 获得presentation关系表
	 */
	private PresentationRelations getPrimaryRels() {
		ParsedNode presentationNode = presentation.getPresentationInfo();
		if (presentationNode == null)
			return null;

		ParsedNode presentationRels = presentation.getPresentationRelations();
		if (presentationRels == null)
			return null;

		return (PresentationRelations) presentationRels;
	}

	/**
	 * 获得幻灯片的property
	 */
	private ParsedNode parseSlideProps(String path) {
		// Reads a slide part. IO and XML errors are printed and give null.
		try {
			InputStream input = openStream(path);
			SlideParser readFactory = new SlideParser(this.parseContext);
			xmlReader.addHandler(readFactory);
			xmlReader.parse(input);
			xmlReader.removeHandler(readFactory);
			input.close();
			return readFactory.getResult();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Reads the data model part named by dataModel. If it names a drawing relationship and that
	 * drawing parses with children, the prebuilt drawing is returned. Otherwise shapes are built
	 * from the layout, quick style and colors parts with ShapeBuilder. Any exception while
	 * building gives null, as does a missing data model.
	 */
	public DiagramShapes buildDiagramShape(SlideContext slide,
										   ParsedNode graphicFrame, String dataModel,
										   String layoutDef, String quickStyle, String colorsDef) {
		ParsedNode dgm = parseRelatedPart(slide, dataModel);

		if (dgm != null) {
			PresentationModel pModel = (PresentationModel) dgm;
			String dataModelRel = pModel.getDataModelRelId();

			if (dataModelRel != null) {
				DiagramShapes result = parseDiagramDrawing(slide,
						dataModelRel);
				if (result != null && result.children != null) {
					return result;
				}
			}

			try {
				ParsedNode layout = parseSlidePart(slide, layoutDef, SlidePartParser.LAYOUT);

				ParsedNode quickStyleNode = parseSlidePart(slide, quickStyle,
						3);

				ParsedNode colors = parseSlidePart(slide, colorsDef, 4);

				ShapeBuilder builder = new ShapeBuilder(pModel, layout);
				return builder.buildShape(graphicFrame,
						quickStyleNode, colors);
			} catch (Exception e) {
				e.getMessage();
			}
		}

		return null;
	}

	/**
	 * Resolves id through the slide's relations and reads that part with its own reader. Any
	 * exception, or an unresolved id, gives null.
	 */
	ParsedNode parseRelatedPart(SlideContext slide, String id) {

		ParsedNode node = null;
		try {
			String path = slide.resolveTarget(id);
			XmlReader reader = new XmlReader(false, Charset.defaultCharset());
			if (path != null) {
				InputStream input = openStream(path);
				PartParser readFactory = new PartParser(
						this.parseContext);
				reader.addHandler(readFactory);
				reader.parse(input);
				reader.removeHandler(readFactory);
				input.close();
				node = readFactory.getResult();
			}
		} catch (Exception e) {
		}
		return node;
	}

	/**
	 * Resolves id by the diagram drawing relationship type. The drawing's rels are read first and
	 * kept in diagramDrawing, so images inside the drawing resolve by their ids while it is
	 * parsed. diagramDrawing is cleared on both return paths, including after exceptions.
	 */
	DiagramShapes parseDiagramDrawing(SlideContext slide, String id) {
		try {
			DiagramShapes result = null;
			String path = slide.resolveTargetOfType(id,
					"http://schemas.microsoft.com/office/2007/relationships/diagramDrawing");

			XmlReader reader = new XmlReader(false, Charset.defaultCharset());
			if (path != null) {
				InputStream input = openStream(PathUtil.getRelsPath(path));
				if (input != null) {
					DiagramDrawingParser readFactory = new DiagramDrawingParser(
							this.parseContext);
					readFactory.setPath(PathUtil.getParentPath(path));
					reader.addHandler(readFactory);
					reader.parse(input);
					reader.removeHandler(readFactory);
					input.close();
					ParsedNode node = readFactory.getResult();
					if (node != null)
						diagramDrawing = (ReferenceNode) node;
				}
				InputStream diagramInput = openStream(path);
				DiagramParser readFactory = new DiagramParser(this.parseContext);
				reader.addHandler(readFactory);
				reader.parse(diagramInput);
				reader.removeHandler(readFactory);
				diagramInput.close();
				ParsedNode node = readFactory.getResult();
				if (node != null) {
					result = (DiagramShapes) node;
					diagramDrawing = null;
					return result;
				}
			}
		} catch (Exception e) {
		}
		diagramDrawing = null;
		return null;
	}

	/**
	 * Like parseRelatedPart, but with SlidePartParser and flag passed through to it. Any exception
	 * gives null.
	 */
	ParsedNode parseSlidePart(SlideContext slide, String id, int flag) {
		ParsedNode node = null;
		try {
			String path = slide.resolveTarget(id);
			XmlReader reader = new XmlReader(false, Charset.defaultCharset());
			if (path != null) {
				InputStream input = openStream(path);
				SlidePartParser readFactory = new SlidePartParser(
						this.parseContext, flag);
				reader.addHandler(readFactory);
				reader.parse(input);
				reader.removeHandler(readFactory);
				input.close();
				node = readFactory.getResult();
			}
		} catch (Exception e) {

		}
		return node;
	}

	// parse single slide layout(<slideLayout> [**] </slideLayout>
	public ParsedNode parseSlideLayout(String path) {
		SlideLayoutGroup result = null;
		try {
			result = new SlideLayoutGroup();
			layoutGroup = result;
			InputStream input = openStream(PathUtil.getRelsPath(path));
			ParsedNode rels = null;
			if (input != null) {
				RelationsLoader readFactory = new RelationsLoader(
						this.parseContext);
				readFactory.setPath(PathUtil.getParentPath(path));
				xmlReader.addHandler(readFactory);
				xmlReader.parse(input);
				xmlReader.removeHandler(readFactory);
				input.close();
				rels = readFactory.getResult();
			}
			if (rels != null)
				result.setRelations(rels);

			//获取该rels对应的内容
			input = openStream(path);
			SlideLoader readFactory = new SlideLoader(this.parseContext);
			xmlReader.addHandler(readFactory);
			xmlReader.parse(input);
			xmlReader.removeHandler(readFactory);
			input.close();
			ParsedNode node = readFactory.getResult();
			if (node != null) {
				if (rels != null) {
					node.setChild("Relationship", rels);
				}
			}

			if (node != null)
				result.setLayout(node);

		} catch (Exception e) {
			e.printStackTrace();
			result = null;
		}
		return result;
	}

	// 加载rels对象
	public RelationTable loadRelations(String path, String parent) {
		RelationsParser readFactory = new RelationsParser(this.parseContext);
		// The stream is closed and the handler removed from the shared reader on failure too.
		try (InputStream input = openStream(path)) {
			readFactory.setPath(parent);
			xmlReader.addHandler(readFactory);
			xmlReader.parse(input);
			return (RelationTable) readFactory.getResult();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (XmlException e) {
			e.printStackTrace();
		} finally {
			xmlReader.removeHandler(readFactory);
		}

		return null;
	}

	/**
	 * When isRealKey is false, imageKey is a relationship id resolved against the first non-null
	 * of layoutRels, diagramDrawing, slideRels, layoutGroup, themeRels and slideContext. The order
	 * matters: during parseChart both layoutRels and slideContext are set, and the chart's rels
	 * win. The resolved archive path is the cache key, so an image saved once is returned from the
	 * document's cache.
	 */
	public String saveImage(String imageKey, boolean isRealKey) {
		String real;

		if (isRealKey == false) {
			if (layoutRels != null) {
				real = layoutRels.getTarget(imageKey);
			} else 	if (diagramDrawing != null) {
				real = diagramDrawing.getPath(imageKey);
			} else if (slideRels != null) {
				real = slideRels.resolveTarget(imageKey);
			} else if (layoutGroup != null) {
				real = layoutGroup.resolveTarget(imageKey);
			} else if (themeRels != null) {
				real = themeRels.getTarget(imageKey);
			} else if (slideContext != null) {
				real = slideContext.resolveTarget(imageKey);
			}else{
				real = null;
			}
		}
		else
			real = imageKey;
		if (real == null)
			return null;

		String result = null;
		result = presentation.getSavedImage(real);
		if (result != null)
			return result;

		if (this.outputDir != "") {
			File dir = new File(this.outputDir + "/");
			if (!dir.exists())
				dir.mkdirs();
		}
		InputStream image = openStream(real);

		String fileName = "";

		// The file name is the last path segment with a prefix. For path "ppt/media/image3.png"
		// and id "rId5" it becomes "PPTXImagerId5image3.png"; with a real key,
		// "PPTXImageimage3.png".
		int index = real.lastIndexOf("/");
		if (index >= 0) {
			fileName = real.substring(index + 1, real.length());
		} else {
			fileName = real;
		}

		if (isRealKey == false) {
			fileName = "PPTXImage" + imageKey + fileName;
		} else {
			fileName = "PPTXImage" + fileName;
		}
		// A name that still holds a separator could only come from imageKey. It is rejected after
		// closing the stream, so files are written only directly inside outputDir.
		if (fileName.indexOf('/') >= 0 || fileName.indexOf(File.separatorChar) >= 0) {
			try {
				if (image != null) {
					image.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}
		File file = new File(this.outputDir, fileName);
		if (file.exists()) {
			// 处理Key重复, 错误的情况
			;
		}

		FileOutputStream fileOutputStream = null;
		try {
			fileOutputStream = new FileOutputStream(file);
			byte[] buffer = new byte[1024];
			// Copies in 1 KB chunks until read returns 0 or -1.
			int offset = image.read(buffer);
			while (offset > 0) {
				fileOutputStream.write(buffer, 0, offset);
				offset = image.read(buffer);
			}
			if (this.outputDir == "") {
				result = fileName;
			} else {
				fileName = this.outputDir + "/" + fileName;
				result = "file://" + fileName;
			}
		} catch (Throwable e) {
			result = null;
			e.printStackTrace();
		} finally {
			try {
				if (image != null) {
					image.close();
				}
				if (fileOutputStream != null)
					fileOutputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		// Only successes are cached, so a failed image is tried again on the next request.
		if (result != null) {
			presentation.putSavedImage(real, result);
		}
		return result;
	}

	/**
	 * slide is a relationship id from the presentation rels. The new context is published to the
	 * field before anything is read, so it is the last fallback in saveImage. Steps: resolve the
	 * slide path, load its relations, save VML images, make sure its layout is cached in the
	 * document, then parse the slide. Returns null when relations, the layout path or the slide
	 * part are missing; the field keeps the context until getSlide clears it.
	 */
	public SlideContext createSlideContext(String slide) {
		clearCache();
		SlideContext slideContext = new SlideContext(this.context);
		this.slideContext = slideContext;

		// 获得幻灯片的文件路径, /ppt/slides/slide2.xml
		String rootRelPath = getPrimaryRels().getTarget(slide);
		// 解析出该幻灯片的关系,读取/ppt/slides/_rels/slide2.xml.rels
		RelationTable slideRelations = loadRelations(
				PathUtil.getRelsPath(rootRelPath),
				PathUtil.getParentPath(rootRelPath));

		if (slideRelations != null) {
			slideContext.setRelations(slideRelations);
			if (slideRelations.entries != null) {
				Iterator iter = slideRelations.entries
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry entry = (Map.Entry) iter
							.next();
					ParsedNode node = (ParsedNode) entry.getValue();
					String key = (String) entry.getKey();

					// VML images are saved right away with their resolved archive path (isRealKey
					// true). The result is stored on slideRelations under the shape id, so the slide can
					// look it up by that id. The value is null when saving failed.
					String type = node.getAttribute("Type");
					if (type != null
							&& type.equals("http://schemas.openxmlformats.org/officeDocument/2006/relationships/vmlDrawing")) {
						String path = node.getAttribute("path");
						if (path != null) {
							ParsedNode vmlDrawing = null;
							try {
								InputStream is = openStream(path);
								VmlDrawingParser vmlParser = new VmlDrawingParser(
										this.parseContext);
								xmlReader.addHandler(vmlParser);
								xmlReader.parse(is);
								xmlReader.removeHandler(vmlParser);
								vmlDrawing = vmlParser.getResult();
								is.close();
							} catch (Throwable e) {
								e.printStackTrace();
							}
							if (vmlDrawing != null && vmlDrawing.children != null
									&& vmlDrawing.children.size() > 0) {
								Iterator shapeiter = vmlDrawing.children.iterator();
								while (shapeiter.hasNext()) {
									ParsedNode shape = (ParsedNode) shapeiter.next();
									String shapeId = shape.getAttribute("spid");
									if (shapeId == null) {
										shapeId = shape.getAttribute("id");
									}
									if (shapeId != null) {
										ParsedNode imageData = shape.getChild("imagedata");
										if (imageData != null) {
											String imageDataId = imageData.getAttribute("relid");
											if (imageDataId != null) {
												// The VML part's rels are read again for every shape
												// that has image data.
												RelationTable vmlRels = loadRelations(
														PathUtil.getRelsPath(path),
														PathUtil.getParentPath(path));
												if (vmlRels != null) {
													String imageKey = vmlRels.getTarget(imageDataId);
													if (imageKey != null) {
														String dataId = saveImage(imageKey, true);
														slideRelations.setAttribute(shapeId, dataId);
													}
												}
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// A slide without a layout relationship yields no context.
			String key = slideRelations.getLayoutPath();
			if (key == null) {
				return null;
			}
			// Stored so the layout can be fetched from the document's layout cache by this path.
			slideContext.setAttribute("Key_SlideLayout", key);
			// Layouts are cached in the document by path and parsed only on a miss; clearCache
			// empties this cache when caching is enabled.
			if (presentation.getSlideLayout(key) == null) {
				ParsedNode layout = parseSlideLayout(key);
				// parseSlideLayout leaves layoutGroup pointing at the new group so images resolve
				// through the layout's rels while it parses. It must be cleared here so later
				// saveImage calls do not use it.
				this.layoutGroup = null;
				if (layout != null) {
					presentation.putSlideLayout(key, layout);
				}
			}

			// 处理Slide.xml
			if (rootRelPath == null) {
				return null;
			}
			// The slide path is kept on the node as "slideName".
			ParsedNode slideNode = parseSlideProps(rootRelPath);
			if (slideNode != null) {
				slideNode.setAttribute("slideName", rootRelPath);
				slideContext.setSlide(slideNode);
			} else {
				return null;
			}
		} else {
			slideContext = null;
			return null;
		}

		return slideContext;
	}

	/**
	 * A missing file is reported before opening is tried. Any Throwable while opening or listing
	 * entries becomes OPEN_FAILED. Entries are indexed only for type 8.
	 */
	private void openArchive(String inputFile) throws DocumentException {
		File f = new File(inputFile);
		this.archive = null;
		if (!f.exists()) {
			throw new DocumentException(ErrorCode.FILE_NOT_FOUND);
		}
		try {
			archive = a_2.bv(inputFile);

			int type = archive.mI();
			this.entryMap = new HashMap();

			if (type == 8) {
				// zip 格式 载入目录
				List zes = archive.mN();
				Iterator it = zes.iterator();
				while (it.hasNext()) {
					a ze = (a) it.next();
					entryMap.put(ze.mL(), ze);
				}
			}

		} catch (Throwable e) {
			e.printStackTrace();
			throw new DocumentException(ErrorCode.OPEN_FAILED);
		}
	}

	private void createParser() {
		this.xmlReader = new XmlReader(false, Charset.defaultCharset());
	}

	/**
	 * Needs an active slideContext, since id is resolved against the current slide's relations.
	 * The chart's rels are read first and kept in layoutRels, so saveImage resolves chart images
	 * before the slide's. layoutRels is cleared on every return after it may have been set.
	 * Returns null when the id does not resolve or the chart fails to parse.
	 */
	private ChartGroup parseChart(String id) {
		ChartGroup group = null;
		if (slideContext == null)
			return null;

		String chartPath = slideContext.resolveTarget(id);
		if (chartPath == null)
			return null;
		XmlReader reader = new XmlReader(false, Charset.defaultCharset());
		if (reader != null) {
			try {
				String relPath = PathUtil.getRelsPath(chartPath);
				InputStream input = openStream(relPath);
				ParsedNode relations = null;
				if (input != null) {
					RelationsLoader readFactory = new RelationsLoader(
							this.parseContext);
					readFactory.setPath(PathUtil.getParentPath(chartPath));
					reader.addHandler(readFactory);
					reader.parse(input);
					reader.removeHandler(readFactory);
					input.close();
					relations = readFactory.getResult();
				}
				if (relations != null) {
					layoutRels = (SlideLayoutRelations) relations;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			try {
				InputStream input = openStream(chartPath);
				LayoutParser readFactory = new LayoutParser(this.parseContext);
				reader.addHandler(readFactory);
				reader.parse(input);
				reader.removeHandler(readFactory);
				input.close();

				ParsedNode node = readFactory.getResult();
				if (node != null) {
					group = (ChartGroup) node;
					layoutRels = null;
					return group;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
			layoutRels = null;
		}

		return group;
	}

	/**
	 * path is resolved as a relationship id of the current slide, and the chart group read from
	 * that part is returned.
	 */
	public ChartGroup getSlideLayout(String path) {
		return parseChart(path);
	}

	/**
	 * Keys are the paths of ".org" copies written by readEntry; deleteExtractedFiles removes those
	 * files.
	 */
	HashMap extractedFiles = new HashMap();

	public void deleteExtractedFiles() {
		Iterator iterator = extractedFiles.keySet().iterator();
		while (iterator.hasNext()) {
			String path = (String) iterator.next();
			FileUtil.deleteFile(path);
		}
	}

	/**
	 * For extractPath "/tmp/x" and path "/ppt/slides/slide1.xml", the target is
	 * "/tmp/x/ppt/slides/slide1.xml" and the entry is first copied to that path plus ".org". Later
	 * calls reuse the copy while it exists and fall back to the archive stream otherwise.
	 * EntryReader then reads from that stream with the handler and rootTextIndex. Any exception
	 * gives false, and the input stream is closed in every case.
	 */
	public boolean readEntry(String path, EntryHandler handler,
			int rootTextIndex, String extractPath) {
		boolean result = false;
		InputStream is = null;
		try {
			String name = path;
			if (path != null && path.charAt(0) == '/') {
				name = path.substring(1);
			}

			String baseDir = extractPath;
			extractPath = extractPath + File.separator + name;
			// Rejects names whose canonical target leaves extractPath, such as "../a".
			if (!isWithin(baseDir, extractPath)) {
				return false;
			}

			String currentPath = extractPath + ".org";

			if (extractedFiles.containsKey(currentPath)) {
				// 如果已经加载了,而文件还存在,则直接加载内存
				File extractFile = new File(currentPath);
				if (extractFile.exists()) {
					is = new FileInputStream(extractFile);
				} else {
					is = openStream(path);
				}

			} else {
				boolean bRet = extractToFile(name, currentPath); // 是否成功解压文件
				if (bRet) {
					extractedFiles.put(currentPath, true);
					File extractFile = new File(currentPath);
					is = new FileInputStream(extractFile);
				} else {
					is = openStream(path);
				}
			}
			EntryReader reader = new EntryReader(extractPath, handler,
					rootTextIndex);

			result = reader.read(is);
			if (result) {
				a ze = (a) this.entryMap.get(name);
				ze.by(extractPath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		} finally {
			try {
				if (is != null)
					is.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return result;
	}

	/**
	 * Compares canonical paths. A separator is appended to the base, so for base "/tmp/x" the path
	 * "/tmp/xy/a" is rejected while "/tmp/x/a" is accepted.
	 */
	private static boolean isWithin(String baseDir, String path) throws IOException {
		String base = new File(baseDir).getCanonicalPath();
		String target = new File(path).getCanonicalPath();
		String prefix = base.endsWith(File.separator) ? base : base + File.separator;
		return target.equals(base) || target.startsWith(prefix);
	}

	/**
	 * Needs the archive opened by load and not yet released.
	 */
	public int getEntrySize(String path) {
		return archive.aA(path);
	}

	/**
	 * Needs the archive opened by load and not yet released.
	 */
	public int getFileCount() {
		return archive.bp(0);
	}

}
