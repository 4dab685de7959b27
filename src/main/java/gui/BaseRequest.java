/*
 * Posts a request as an XML document over HTTP and keeps the parsed root element of the reply. A
 * subclass fills params before calling send. Send writes the request type as the root tag and each
 * param as a child element whose text is the value. It picks the dev or www host from the GUI's
 * development flag. getResult stays null until a send has read a reply.
 */
package gui;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;

/**
 * A request to the update server the download comes from: a root element named after the request
 * type with one child per param is posted, and the root element of the XML reply is the result.
 */
public abstract class BaseRequest {
    /**
     * Insertion-ordered, so the children are written in the order subclasses put them; putting a
     * key again replaces its value but keeps its first position.
     */
    protected final Map<String, String> params = new LinkedHashMap<String, String>();
    private final UpdaterGUI updaterGui;
    private final RequestType type;
    private Element result;

    protected BaseRequest(final UpdaterGUI updaterGui, final RequestType type) {
        this.updaterGui = updaterGui;
        this.type = type;
    }

    @SuppressWarnings("deprecation")
    public final void send() throws IOException, JDOMException {
        String server = updaterGui.isDevelopment() ? "dev" : "www";
        HttpURLConnection connection = (HttpURLConnection) new URL( "http://" + server + ".updates.example/request" ).openConnection();
        connection.setRequestMethod( "POST" );
        connection.setDoOutput( true );
        connection.setRequestProperty( "Content-Type", "text/xml; charset=UTF-8" );
        XmlWriter writer = new XmlWriter( new OutputStreamWriter( connection.getOutputStream(), "UTF-8" ) );
        org.w3c.dom.Element root = writer.createRoot( type.toString() );
        for (Map.Entry<String, String> param : params.entrySet()) {
            org.w3c.dom.Element child = writer.createElement( param.getKey() );
            child.setTextContent( param.getValue() );
            root.appendChild( child );
        }
        writer.writeDocument();
        // The body must be fully written before the reply is read. An HTTP error status makes
        // getInputStream throw IOException, leaving result as it was.
        InputStream in = connection.getInputStream();
        try {
            result = new SAXBuilder().build( in ).getRootElement();
        } finally {
            in.close();
        }
    }

    public final Element getResult() {
        return result;
    }
}
