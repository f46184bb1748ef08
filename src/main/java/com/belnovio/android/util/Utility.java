/*
 * Gathers static helpers around one application context that the host stores through setContext
 * and that BaseSetting and other callers read back. The remaining helpers wrap Android and JDK
 * calls: posting to the main looper, debug logging, taking the host from an address, DOM parsing
 * and lookups, and file checks and copies. Parsing and copying report failure as null or false
 * rather than throwing.
 */
package com.belnovio.android.util;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * The app's helpers: its context, the UI thread, logging, text, XML and files.
 */
public final class Utility {
    /**
     * Shared by every caller without synchronization; it stays null until setContext runs.
     */
    private static Context context;

    private Utility() {
    }

    /**
     * The host hands in its context once, before any resolver starts.
     */
    public static void setContext(Context appContext) {
        // Keeps the application context rather than the one passed in, so an activity handed here
        // is not held by this static field.
        context = appContext == null ? null : appContext.getApplicationContext();
    }

    public static Context getContext() {
        return context;
    }

    /**
     * Answers the same stored context as getContext.
     */
    public static Context getCurrentContext() {
        return context;
    }

    public static void runInUIThread(Runnable task) {
        // Builds a new Handler on each call; the task always runs later on the UI thread, never
        // inline, even when this is called from that thread.
        new Handler(Looper.getMainLooper()).post(task);
    }

    public static void LogD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static String getDomain(String url) {
        return TextUtils.isEmpty(url) ? null : Uri.parse(url).getHost();
    }

    public static boolean stringIsEmpty(String s) {
        return TextUtils.isEmpty(s);
    }

    /**
     * The text parsed as XML, or null when it isn't XML.
     */
    public static Document getDocument(String xml) {
        try {
            // The text is encoded as UTF-8 bytes before parsing; any exception, including the one
            // from a null xml, yields null.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * The first element of that tag name, or null.
     */
    public static Node getNode(Document document, String name) {
        NodeList nodes = document.getElementsByTagName(name);
        // Searches the whole tree in document order, so the first match can be nested at any
        // depth.
        return nodes.getLength() > 0 ? nodes.item(0) : null;
    }

    public static String getAttribute(Node node, String name) {
        // Nodes that are not elements have no attribute map, so they answer null, just like a
        // missing attribute.
        Node attribute = node.getAttributes() == null ? null : node.getAttributes().getNamedItem(name);
        return attribute == null ? null : attribute.getNodeValue();
    }

    public static boolean isFileExists(String path) {
        // A null or empty path counts as absent.
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    public static String combinePath(String dir, String name) {
        return new File(dir, name).getPath();
    }

    public static boolean deleteFile(File file) {
        return file.delete();
    }

    /**
     * Copies the file into dir under the same name.
     */
    public static boolean copyFile(String file, String dir) {
        File source = new File(file);
        File target = new File(dir, source.getName());
        try {
            // Creates dir and its parents first when they are missing, since the target's parent
            // is dir itself.
            target.getParentFile().mkdirs();
            // Overwrites a file of the same name; a missing source throws IOException and the
            // method returns false.
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
