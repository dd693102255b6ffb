/*
 * Buffers the whole entry in memory, decodes it as UTF-8 and passes it with rootTextIndex to the
 * handler; a non-null result is written as UTF-8 to extractPath after any missing parent folders
 * are made. The input is read to its end but not closed here, so the caller keeps ownership of it.
 */
package com.quaviza.pptx.entry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads one XML entry as UTF-8 text, hands it to the handler and writes the handler's result to
 * extractPath.
 */
public class EntryReader {
	private String extractPath;
	private EntryHandler handler;
	private int rootTextIndex;

	public EntryReader(String extractPath, EntryHandler handler, int rootTextIndex) {
		this.extractPath = extractPath;
		this.handler = handler;
		this.rootTextIndex = rootTextIndex;
	}

	/**
	 * False when there is no stream or the handler gives no result; true once the result is
	 * written.
	 */
	public boolean read(InputStream input) throws IOException {
		if (input == null)
			return false;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int count;
		while ((count = input.read(buffer)) != -1) {
			bytes.write(buffer, 0, count);
		}
		String result = handler.handle(bytes.toString(StandardCharsets.UTF_8.name()), rootTextIndex);
		if (result == null)
			return false;
		File file = new File(extractPath);
		// A bare file name has no parent, so mkdirs is skipped; an existing file at extractPath is
		// overwritten.
		if (file.getParentFile() != null)
			file.getParentFile().mkdirs();
		try (OutputStream output = new FileOutputStream(file)) {
			output.write(result.getBytes(StandardCharsets.UTF_8));
		}
		return true;
	}
}
