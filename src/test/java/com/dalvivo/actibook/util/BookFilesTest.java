/*
 * Checks the book file layer against a stub book server. Each parser downloads its XML from the
 * given URL into the given cache path and then parses the cached copy. The KEY and true arguments
 * make it store that copy encrypted and read it back through the same key. It also checks that
 * encrypted XML and JPEG files do not show their contents on disk yet read back exactly, and that
 * a broken cached XML file is downloaded again.
 */
package com.dalvivo.actibook.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.dalvivo.actibook.entity.Book;
import com.dalvivo.actibook.entity.Content;
import com.dalvivo.actibook.entity.Link;
import com.dalvivo.actibook.entity.Page;
import com.dalvivo.actibook.entity.PageLink;
import com.dalvivo.actibook.entity.Text;
import com.dalvivo.actibook.util.xmlparser.BookXMLParser;
import com.dalvivo.actibook.util.xmlparser.ContentXMLParser;
import com.dalvivo.actibook.util.xmlparser.LinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PageLinkXMLParser;
import com.dalvivo.actibook.util.xmlparser.PagesXMLParser;
import com.dalvivo.actibook.util.xmlparser.TextXMLParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import stubserver.BookServer;
import testhost.Host;

/** A book's files as the viewer reads them: downloaded into the cache, DRM-encrypted, parsed. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BookFilesTest {
    /**
     * The same key is passed when saving and when reading, because an encrypted file can only be
     * read back with the key it was saved with.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private String book;
    private File cache;

    @Before
    public void setUp() {
        // Starts the stub server before baseUrl is read, since the book URL is built from its
        // address.
        Host.server();
        book = BookServer.baseUrl() + "books/book1/";
        cache = RuntimeEnvironment.getApplication().getCacheDir();
    }

    private String path(String name) {
        return new File(cache, name).getPath();
    }

    @Test
    public void bookXmlsAreReadFromTheServerThroughTheParsers() {
        // The arguments are the cache path, the key and the DRM flag; parse returns a list, and
        // the book is its first item.
        Book ibook = new BookXMLParser(book + "ibook.xml").parse(path("ibook.xml"), KEY, true).get(0);
        assertEquals("Sample Book", ibook.getTitle());
        assertEquals("4", ibook.getTotal());
        assertEquals(300f, ibook.getW(), 0);
        // The tile division at index 0 must have an X count of 2, and index 1 of the zoom levels
        // must be 2.
        assertEquals(2, ibook.getDivCount().get(0).getX());
        assertEquals(2f, ibook.getZoomLevels().get(1), 0);
        assertTrue(ibook.isSearchTool() && ibook.isPenTool() && ibook.isShareTool());

        ArrayList<Content> contents = new ContentXMLParser(book + "icontent.xml").parse(path("icontent.xml"), KEY, true);
        assertEquals("The dragon", contents.get(1).getTitle());
        assertEquals(3, contents.get(1).getDestPage());

        ArrayList<Link> links = new LinkXMLParser(book + "link.xml").parse(path("link.xml"), KEY, true);
        assertEquals(4, links.size());
        assertEquals("3", links.get(0).getUrl());
        assertEquals(-1, links.get(0).getId());

        ArrayList<PageLink> pageLinks = new PageLinkXMLParser(book + "pagelink.xml").parse(path("pagelink.xml"), KEY, true);
        assertEquals(9, pageLinks.get(3).getKind());
        assertEquals(120f, pageLinks.get(1).getY(), 0);

        ArrayList<Page> pages = new PagesXMLParser(book + "pages.xml").parse(path("pages.xml"), KEY, true);
        assertEquals("page2.mp3", pages.get(0).getMusic());
        assertEquals(3, pages.get(1).getPageNo());
        assertEquals("movie3.mp4", pages.get(1).getMovie());

        // The text for page 3 is fetched from text/3.xml but cached as just 3.xml.
        ArrayList<Text> texts = new TextXMLParser(book + "text/3.xml").parse(path("3.xml"), KEY, true);
        assertEquals("a dragon slept", texts.get(0).getText());
    }

    @Test
    public void drmCacheIsNotPlainOnDiskAndReadsBackEqual() throws Exception {
        // Reads the stub server's own copy of ibook.xml, which is what a plain download would
        // hold.
        byte[] served = Files.readAllBytes(new File("stubs/books/book1/ibook.xml").toPath());
        assertTrue(FileCache.saveXMLFile(path("ibook.xml"), book + "ibook.xml", KEY, true));
        // ISO-8859-1 maps every byte to exactly one character, so any encrypted bytes decode
        // without error and can be searched for the plain "<book>" tag.
        assertFalse(new String(Files.readAllBytes(new File(path("ibook.xml")).toPath()), "ISO-8859-1").contains("<book>"));
        // Reading the file through the key must give back every byte of the served file, compared
        // after encoding the result as UTF-8.
        assertArrayEquals(served, XmlUtil.inputStreamToString(FileCache.getInputStream(path("ibook.xml"), KEY, true)).getBytes("UTF-8"));

        assertTrue(FileCache.saveJpegFile(path("1.jpg"), book + "1/1.jpg", KEY, true));
        // Without the key and DRM flag the encrypted JPEG cannot be decoded, so getImage returns
        // null rather than an image.
        assertEquals(null, JPEGFileCache.getImage(path("1.jpg"), null, false));
        Bitmap page = JPEGFileCache.getImage(path("1.jpg"), KEY, true);
        assertNotNull(page);
        assertEquals(300, page.getWidth());
    }

    @Test
    public void brokenCachedXmlIsFetchedAgain() throws Exception {
        // Writes a truncated XML file into the cache before parsing, so that the cached copy
        // cannot be parsed as it stands.
        Files.write(new File(path("icontent.xml")).toPath(), "<contents><Content Title=".getBytes());
        ArrayList<Content> contents = new ContentXMLParser(book + "icontent.xml").parse(path("icontent.xml"), null, false);
        // Both contents come back, so the parser has replaced the broken copy with the one on the
        // server instead of failing on it.
        assertEquals(2, contents.size());
        // The server has no missing.xml, so the save reports false and leaves no partial file in
        // the cache.
        assertFalse(FileCache.saveXMLFile(path("missing.xml"), book + "missing.xml", null, false));
        assertFalse(new File(path("missing.xml")).exists());
    }
}
