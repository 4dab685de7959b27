/*
 * Stand-in for the update server, which can't be had here. It serves one folder on 127.0.0.1 and
 * is reached through the updater's proxy setting (-proxyIP=127.0.0.1 -proxyPort=<port>), so every
 * request comes with an absolute URL, for any host:
 *   HEAD or GET /downloads/NAME  answer the file NAME of the folder;
 *   POST /request                answers a GET_MD5_CHECKSUM request with the MD5 of the file it names.
 * Run: java stubs/UpdateServer.java <folder> <port>
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class UpdateServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        ServerSocket server = new ServerSocket(Integer.parseInt(args[1]), 50, InetAddress.getLoopbackAddress());
        System.out.println("Update server on 127.0.0.1:" + server.getLocalPort() + " serving " + folder.getAbsolutePath());
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> handle(socket, folder)).start();
        }
    }

    private static void handle(Socket socket, File folder) {
        try (socket) {
            InputStream in = new BufferedInputStream(socket.getInputStream());
            String[] request = readLine(in).split(" ");
            int length = 0;
            for (String header = readLine(in); !header.isEmpty(); header = readLine(in)) {
                if (header.toLowerCase().startsWith("content-length:")) {
                    length = Integer.parseInt(header.substring(15).trim());
                }
            }
            String path = URI.create(request[1]).getPath();
            System.out.println(request[0] + " " + request[1]);
            OutputStream out = socket.getOutputStream();
            if (request[0].equals("POST") && path.equals("/request")) {
                Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                        .parse(new ByteArrayInputStream(in.readNBytes(length)));
                File file = new File(folder, new File(document.getElementsByTagName("filename").item(0).getTextContent()).getName());
                if (!document.getDocumentElement().getTagName().equals("GET_MD5_CHECKSUM") || !file.isFile()) {
                    respond(out, "404 Not Found", new byte[0], true);
                    return;
                }
                String md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(file.toPath())));
                respond(out, "200 OK", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<result><response md5=\"" + md5
                        + "\"/></result>\n").getBytes(StandardCharsets.UTF_8), true);
            } else if (path.startsWith("/downloads/") && new File(folder, path.substring(11)).isFile()) {
                respond(out, "200 OK", Files.readAllBytes(new File(folder, path.substring(11)).toPath()), !request[0].equals("HEAD"));
            } else {
                respond(out, "404 Not Found", new byte[0], true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // the updater reads the length only from a header spelled exactly Content-Length
    private static void respond(OutputStream out, String status, byte[] body, boolean withBody) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        if (withBody) {
            out.write(body);
        }
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.ISO_8859_1);
    }
}
