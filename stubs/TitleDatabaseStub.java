/*
 * Stand-in for the online title database, which can't be reached here. A small HTTP server that
 * serves, from the catalogue beside it (stubs/catalogue.txt), the search and one title's data in
 * both of the database's forms (API text under /api/, HTML pages otherwise), a plain solid picture
 * per title, and each download as a real TZX tape.
 *
 * Run: java stubs/TitleDatabaseStub.java <port> [catalogue]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

public class TitleDatabaseStub
{
    record Title(String szID, String szName, String szYear, String szPublisher, String szType, String szRating,
            String szLanguage, String szAuthor, String szAvailability, String szMachineType, List<Download> downloads) {}

    record Download(String szFileName, String szYear, String szOrigin, String szType, String szProtection) {}

    private final Map<String, Title> m_Titles = new java.util.LinkedHashMap<>();

    public static void main(String[] args) throws IOException
    {
        TitleDatabaseStub stub = new TitleDatabaseStub(Path.of(args.length > 1 ? args[1] : "stubs/catalogue.txt"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 16);

        server.createContext("/", stub::handle);
        server.start();
        System.out.println("Title database stand-in on port " + args[0]);
    }

    TitleDatabaseStub(Path catalogue) throws IOException
    {
        for (String szLine : Files.readAllLines(catalogue, StandardCharsets.UTF_8))
        {
            String[] fields = szLine.split("\\|", -1);

            if (fields[0].equals("title"))
            {
                m_Titles.put(fields[1], new Title(fields[1], fields[2], fields[3], fields[4], fields[5], fields[6],
                        fields[7], fields[8], fields[9], fields[10], new ArrayList<>()));
            }
            else if (fields[0].equals("download"))
            {
                m_Titles.get(fields[1]).downloads().add(new Download(fields[2], fields[3], fields[4], fields[5], fields[6]));
            }
        }
    }

    private void handle(HttpExchange exchange) throws IOException
    {
        String szPath = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String szBase = "http://" + exchange.getRequestHeaders().getFirst("Host");
        Title title = m_Titles.get(query.getOrDefault("id", ""));
        byte[] body = null;
        String szMime = "text/plain; charset=utf-8";

        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI());

        if (szPath.equals("/api/search") || szPath.equals("/search"))
        {
            String szWanted = query.getOrDefault("title", "").toLowerCase(Locale.ROOT);
            List<Title> found = m_Titles.values().stream()
                    .filter(t -> t.szName().toLowerCase(Locale.ROOT).contains(szWanted)).toList();

            body = (szPath.startsWith("/api/") ? searchApi(found, szBase) : searchHtml(found, szBase)).getBytes(StandardCharsets.UTF_8);
            szMime = szPath.startsWith("/api/") ? szMime : "text/html; charset=utf-8";
        }
        else if ((szPath.equals("/api/title") || szPath.equals("/title")) && title != null)
        {
            body = (szPath.startsWith("/api/") ? titleApi(title, szBase) : titleHtml(title, szBase)).getBytes(StandardCharsets.UTF_8);
            szMime = szPath.startsWith("/api/") ? szMime : "text/html; charset=utf-8";
        }
        else if (szPath.startsWith("/pictures/") && m_Titles.containsKey(szPath.substring(10).replace(".png", "")))
        {
            body = picture(szPath.substring(10).replace(".png", ""));
            szMime = "image/png";
        }
        else if (szPath.startsWith("/tapes/"))
        {
            String szFileName = szPath.substring(7);
            boolean isKnown = m_Titles.values().stream().flatMap(t -> t.downloads().stream())
                    .anyMatch(d -> d.szFileName().equals(szFileName));

            body = isKnown ? tape(szFileName) : null;
            szMime = "application/octet-stream";
        }
        exchange.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : szMime);
        exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
        if (body != null)
        {
            try (OutputStream output = exchange.getResponseBody())
            {
                output.write(body);
            }
        }
        exchange.close();
    }

    private static Map<String, String> query(String szRawQuery)
    {
        Map<String, String> values = new HashMap<>();

        for (String szPair : szRawQuery == null ? new String[0] : szRawQuery.split("&"))
        {
            int nEqual = szPair.indexOf('=');

            if (nEqual > 0)
            {
                values.put(URLDecoder.decode(szPair.substring(0, nEqual), StandardCharsets.UTF_8),
                        URLDecoder.decode(szPair.substring(nEqual + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static String searchApi(List<Title> found, String szBase)
    {
        StringBuilder text = new StringBuilder();

        text.append("returned=").append(found.size()).append("\nresults=").append(found.size())
                .append("\npages=").append(found.isEmpty() ? 0 : 1).append('\n');
        for (Title title : found)
        {
            text.append("\nid=").append(title.szID()).append("\nname=").append(title.szName())
                    .append("\nyear=").append(title.szYear()).append("\npublisher=").append(title.szPublisher())
                    .append("\ntype=").append(title.szType()).append("\nrating=").append(title.szRating())
                    .append("\nlanguage=").append(title.szLanguage())
                    .append("\npicture=").append(szBase).append("/pictures/").append(title.szID()).append(".png\n");
        }
        return text.toString();
    }

    private static String searchHtml(List<Title> found, String szBase)
    {
        StringBuilder html = new StringBuilder("<html><body><h1>Search results</h1>\n");

        html.append("<p class=\"counts\">Returned <span>").append(found.size()).append("</span> of <span>")
                .append(found.size()).append("</span>, pages <span>").append(found.isEmpty() ? 0 : 1).append("</span></p>\n");
        html.append("<table class=\"results\">\n<tr><th>Picture</th><th>Name</th><th>Year</th><th>Publisher</th>"
                + "<th>Type</th><th>Rating</th><th>Language</th></tr>\n");
        for (Title title : found)
        {
            html.append("<tr><td><img src=\"").append(szBase).append("/pictures/").append(title.szID()).append(".png\"></td>")
                    .append("<td><a href=\"/title?id=").append(title.szID()).append("\">").append(escape(title.szName())).append("</a></td>")
                    .append(cells(title.szYear(), title.szPublisher(), title.szType(), title.szRating(), title.szLanguage()))
                    .append("</tr>\n");
        }
        return html.append("</table></body></html>\n").toString();
    }

    private static String titleApi(Title title, String szBase)
    {
        StringBuilder text = new StringBuilder();

        text.append("author=").append(title.szAuthor()).append("\navailability=").append(title.szAvailability())
                .append("\nmachine=").append(title.szMachineType()).append('\n');
        for (Download download : title.downloads())
        {
            text.append("\nyear=").append(download.szYear()).append("\nprotection=").append(download.szProtection())
                    .append("\norigin=").append(download.szOrigin()).append("\ntype=").append(download.szType())
                    .append("\nsize=").append(tape(download.szFileName()).length)
                    .append("\nlink=").append(szBase).append("/tapes/").append(download.szFileName()).append('\n');
        }
        return text.toString();
    }

    private static String titleHtml(Title title, String szBase)
    {
        StringBuilder html = new StringBuilder("<html><body><h1>").append(escape(title.szName())).append("</h1>\n");

        html.append("<table class=\"info\">\n<tr><th>Author</th>").append(cells(title.szAuthor())).append("</tr>\n")
                .append("<tr><th>Availability</th>").append(cells(title.szAvailability())).append("</tr>\n")
                .append("<tr><th>Machine type</th>").append(cells(title.szMachineType())).append("</tr>\n</table>\n");
        html.append("<table class=\"downloads\">\n<tr><th>File</th><th>Size</th><th>Year</th><th>Origin</th>"
                + "<th>Type</th><th>Protection</th></tr>\n");
        for (Download download : title.downloads())
        {
            html.append("<tr><td><a href=\"").append(szBase).append("/tapes/").append(download.szFileName()).append("\">")
                    .append(escape(download.szFileName())).append("</a></td>")
                    .append(cells(String.valueOf(tape(download.szFileName()).length), download.szYear(),
                            download.szOrigin(), download.szType(), download.szProtection()))
                    .append("</tr>\n");
        }
        return html.append("</table></body></html>\n").toString();
    }

    private static String cells(String... values)
    {
        StringBuilder html = new StringBuilder();

        for (String szValue : values)
        {
            html.append("<td>").append(escape(szValue)).append("</td>");
        }
        return html.toString();
    }

    private static String escape(String szText)
    {
        return szText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    // A plain solid picture, its colour taken from the title's id
    private static byte[] picture(String szID) throws IOException
    {
        BufferedImage image = new BufferedImage(128, 96, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D graphics = image.createGraphics();
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        graphics.setColor(Color.getHSBColor((szID.hashCode() % 360) / 360f, 0.7f, 0.8f));
        graphics.fillRect(0, 0, 128, 96);
        graphics.dispose();
        ImageIO.write(image, "png", output);
        return output.toByteArray();
    }

    // A TZX tape: a standard-speed header block naming the file, then its data block (the name's bytes)
    static byte[] tape(String szFileName)
    {
        String szName = szFileName.replace(".tzx", "");
        byte[] data = szName.getBytes(StandardCharsets.US_ASCII);
        byte[] header = new byte[17];
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        header[0] = 3;                                   // code
        for (int nIndex = 0; nIndex < 10; nIndex++)
        {
            header[1 + nIndex] = (byte) (nIndex < szName.length() ? szName.charAt(nIndex) : ' ');
        }
        header[11] = (byte) data.length;
        header[12] = (byte) (data.length >> 8);
        header[14] = (byte) 0x80;                        // start address 32768
        output.writeBytes("ZXTape!".getBytes(StandardCharsets.US_ASCII));
        output.writeBytes(new byte[] { 0x1A, 1, 20 });
        block(output, 0x00, header, 1000);
        block(output, 0xFF, data, 1000);
        return output.toByteArray();
    }

    // Block 0x10: pause, length, then the flag byte, the bytes and their XOR checksum
    private static void block(ByteArrayOutputStream output, int nFlag, byte[] bytes, int nPause)
    {
        int nChecksum = nFlag;

        output.writeBytes(new byte[] { 0x10, (byte) nPause, (byte) (nPause >> 8),
                (byte) (bytes.length + 2), (byte) ((bytes.length + 2) >> 8), (byte) nFlag });
        output.writeBytes(bytes);
        for (byte b : bytes)
        {
            nChecksum ^= b;
        }
        output.write(nChecksum);
    }
}
