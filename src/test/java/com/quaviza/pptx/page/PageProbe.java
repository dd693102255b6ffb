package com.quaviza.pptx.page;
class PageProbe {
    static java.util.List<SlideShape> shapes(PageData p) throws Exception {
        java.lang.reflect.Field f = PageData.class.getDeclaredField("shapes");
        f.setAccessible(true);
        return (java.util.List<SlideShape>) f.get(p);
    }
}
