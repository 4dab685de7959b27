/*
 * Builds an empty DOM document and serializes it as UTF-8 to the stream given at construction.
 * Callers add one root with createRoot and more elements with createElement, then call
 * writeDocument once, which also closes the target. The static fetchHeaders sends an HTTP HEAD
 * request and flattens the response headers into "key : value" lines. getContentLength scans those
 * lines for Content-Length, which Updater uses to size its download progress.
 */
package gui;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.bootstrap.DOMImplementationRegistry;
import org.w3c.dom.ls.DOMImplementationLS;
import org.w3c.dom.ls.LSOutput;
import org.w3c.dom.ls.LSSerializer;

public class XmlWriter {
    
    private Document document;
    
    private Element rootElement;
    
    private LSSerializer serializer;
    
    private LSOutput output;
    
    /**
     * Its runtime type decides whether the serializer gets a byte or a character stream; when it
     * is null, as from the no-arg constructor, neither is set.
     */
    private Object target;
    
    /**
     * Setup failures are only printed, leaving the document or serializer unset for later calls.
     */
    public XmlWriter(Writer writer) {
        target = writer;
        try {
            DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder documentBuilder = builderFactory.newDocumentBuilder();
            document = documentBuilder.newDocument();
            
            DOMImplementationRegistry registry = DOMImplementationRegistry.newInstance();
            DOMImplementationLS impl = (DOMImplementationLS) registry.getDOMImplementation("LS");
            serializer = impl.createLSSerializer();
            
            output = impl.createLSOutput();
            output.setEncoding("UTF-8");
            if (target instanceof OutputStream) {
                output.setByteStream((OutputStream) target);
            } else if (target instanceof Writer) {
                output.setCharacterStream((Writer) target);
            }
        } catch (ParserConfigurationException e) {
            e.printStackTrace();
        } catch (ClassCastException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Closes the target right after serializing, so only the first call writes usefully.
     */
    public final void writeDocument() {
        serializer.write(document, output);
        
        try {
            if (target instanceof OutputStream) {
                ((OutputStream) target).close();
            } else if (target instanceof Writer) {
                ((Writer) target).close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Only the first call creates and attaches a root; later calls return that same root and
     * ignore the new name.
     */
    public final Element createRoot(String rootName) {
        if (rootElement == null) {
            rootElement = document.createElement(rootName);
            document.appendChild(rootElement);
            return rootElement;
        }
        return rootElement;
    }
    
    /**
     * The element is created detached; the caller must append it somewhere.
     */
    public final Element createElement(String elementName) {
        return document.createElement(elementName);
    }
    
    public XmlWriter() {
        this(null);
    }
    
    /**
     * Fetches response headers of an HTTP URL.
     * 
     * @param urlStr
     * @return response headers of an HTTP URL.
     */
    public static String fetchHeaders(final String urlStr) {
        try {
            URL url = new URL(urlStr);
            
            // Only plain "http" URLs pass; https and every other protocol return null.
            if (!"http".equals(url.getProtocol())) {
                System.out.println("URL is not for HTTP Protocol: " + url);
                return null;
            }
            HttpURLConnection connection;
            try {
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("HEAD");
            } catch (IOException ioEx) {
                System.out.println("Cannot open connection to URL: " + url);
                return null;
            }
            
            StringBuilder buf = new StringBuilder();
            int i = 0;
            String headerKey, headerVal = null;
            
            // Index 0 is the status line, whose key is null, so it is appended without a key
            // prefix; the loop stops at the first index with no value.
            while ((headerVal = connection.getHeaderField(i)) != null) {
                headerKey = connection.getHeaderFieldKey(i);
                
                if (headerKey != null && headerKey.length() > 0) {
                    buf.append(headerKey);
                    buf.append(" : ");
                }
                
                buf.append(headerVal);
                buf.append("\n");
                
                i++;
            }
            
            return buf.toString();
        } catch (MalformedURLException e) {
            System.out.println("URL could not be initialized: " + urlStr);
            return null;
        }
    }
    
    /**
     * Returns -1 when headers cannot be fetched or no Content-Length line appears. Splitting on
     * space and colon turns "Content-Length : 1234" into "Content-Length" and "1234", while the
     * status line starts with a token such as "HTTP/1.1" and never matches.
     */
    public static long getContentLength(String url) {
        String headers = fetchHeaders(url);
        if (headers == null) {
            return -1L;
        }
        
        StringTokenizer st1 = new StringTokenizer(headers, "\n");
        String header = null;
        String type = null;
        String contentLength = null;
        StringTokenizer st2 = null;
        while (st1.hasMoreTokens()) {
            header = st1.nextToken();
            st2 = new StringTokenizer(header, " :");
            type = st2.nextToken();
            if (type.equalsIgnoreCase("Content-Length")) {
                contentLength = st2.nextToken();
                break;
            }
        }
        if (contentLength == null) {
            return -1L;
        }
        return Long.parseLong(contentLength);
        
    }
    
}
