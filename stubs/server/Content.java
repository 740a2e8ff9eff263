/*
 * Stand-in for the app's own server, which can't be had: the resources it serves come from a folder
 * of plain content files and a few pages built here; none of it is the real server's content.
 */
package server;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;

import javax.imageio.ImageIO;

/**
 * Resources by name, for type-2 batches and direct fetches. A name loses any "?query" (it only
 * makes a fresh client cache entry) and any "scheme://" prefix, then is looked up as
 * {@code <name>.scml} (UTF-8 markup, "@seq" replaced by a fresh number), {@code <name>.menu} (a
 * MenuData description, see {@link #menu}) or a file of that name. Built here: the install page
 * (install.scml), smp:mobile://hack, smp:mobile://user-agent, "uploads", and the generated
 * logo.png and beep.wav.
 */
public class Content {

    final File dir;
    final File dataDir;
    final Hashtable generated = new Hashtable();
    int seq;

    Content(File dir, File dataDir) throws IOException {
        this.dir = dir;
        this.dataDir = dataDir;
        generated.put("logo.png", png());
        generated.put("beep.wav", wav());
    }

    synchronized int nextSeq() {
        return ++seq;
    }

    byte[] get(String name, MobileApiServer.Session session) throws IOException {
        int query = name.indexOf('?');
        String base = query < 0 ? name : name.substring(0, query);
        if (base.startsWith("smp:sociocell://install/")) {
            base = "install";
        } else if (base.equals("smp:mobile://hack")) {
            return hack(session);
        } else if (base.equals("smp:mobile://user-agent")) {
            return ("User-Agent: " + (session == null ? "" : session.agent) + "\n").getBytes("UTF-8");
        } else if (base.equals("uploads")) {
            return uploads();
        } else if (base.indexOf("://") >= 0) {
            base = base.substring(base.indexOf("://") + 3);
        }
        if (generated.containsKey(base)) {
            return (byte[]) generated.get(base);
        }
        if (base.indexOf("..") < 0) {
            File page = new File(dir, base + ".scml");
            if (page.isFile()) {
                String text = new String(read(page), "UTF-8");
                return text.replace("@seq", String.valueOf(nextSeq())).getBytes("UTF-8");
            }
            File menu = new File(dir, base + ".menu");
            if (menu.isFile()) {
                return menu(menu);
            }
            File raw = new File(dir, base);
            if (raw.isFile()) {
                return read(raw);
            }
        }
        return ("<html><p>Not found: " + escape(name) + "</p></html>").getBytes("UTF-8");
    }

    /**
     * MenuData from a text file: the first line is the menu name (the tab form's title), each
     * further line an entry "type|name|label|icon", where name is a URL (type "url") or a script
     * (type "script") and icon names a resource whose bytes are embedded. Lines starting with # are
     * comments. Wire format: UTF name; int count; count x (UTF name, UTF type, UTF label, int len,
     * len bytes icon).
     */
    byte[] menu(File file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        String title = null;
        ByteArrayOutputStream entries = new ByteArrayOutputStream();
        DataOutputStream entryOut = new DataOutputStream(entries);
        int count = 0;
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                if (title == null) {
                    title = line.trim();
                    continue;
                }
                String[] fields = new String[4];
                for (int i = 0, at = 0; i < 4 && at >= 0; i++) {
                    int bar = line.indexOf('|', at);
                    fields[i] = bar < 0 ? line.substring(at) : line.substring(at, bar);
                    at = bar < 0 ? -1 : bar + 1;
                }
                byte[] icon = fields[3] == null || fields[3].trim().length() == 0 ? new byte[0] : get(fields[3].trim(), null);
                entryOut.writeUTF(fields[1].trim());
                entryOut.writeUTF(fields[0].trim());
                entryOut.writeUTF(fields[2].trim());
                entryOut.writeInt(icon.length);
                entryOut.write(icon);
                count++;
            }
        } finally {
            in.close();
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeUTF(title == null ? file.getName() : title);
        out.writeInt(count);
        entries.writeTo(out);
        return bytes.toByteArray();
    }

    /** The Hack page: what the server knows about this client. */
    byte[] hack(MobileApiServer.Session s) throws IOException {
        StringBuffer page = new StringBuffer("<html><p>Server time ").append(escape(new Date().toString())).append("</p>");
        if (s != null) {
            page.append("<p>Session ").append(escape(s.token)).append("<br/>User ").append(escape(String.valueOf(s.user)))
                    .append("<br/>Requests ").append(s.requests).append("<br/>Agent ").append(escape(s.agent)).append("</p>");
        }
        return page.append("</html>").toString().getBytes("UTF-8");
    }

    /** The list of stored uploads (".part" = still being pulled). */
    byte[] uploads() throws IOException {
        StringBuffer page = new StringBuffer("<html><p>Uploads</p><p>");
        File[] files = dataDir.listFiles();
        if (files == null || files.length == 0) {
            page.append("none yet");
        } else {
            Arrays.sort(files);
            for (int i = 0; i < files.length; i++) {
                page.append(escape(files[i].getName())).append(" (").append(files[i].length()).append(" bytes)<br/>");
            }
        }
        return page.append("</p></html>").toString().getBytes("UTF-8");
    }

    static byte[] read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        try {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                b.write(buf, 0, n);
            }
            return b.toByteArray();
        } finally {
            in.close();
        }
    }

    /** A push id as a file name: smp:device://photo-12 -> photo-12. */
    static String fileName(String name) {
        if (name.indexOf("://") >= 0) {
            name = name.substring(name.indexOf("://") + 3);
        }
        return name.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }

    /** A 32x32 PNG: a blue disc on white. */
    static byte[] png() throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 32, 32);
        g.setColor(new Color(0x2060c0));
        g.fillOval(4, 4, 24, 24);
        g.dispose();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(image, "png", b);
        return b.toByteArray();
    }

    /** Half a second of a 440 Hz tone: 8 kHz, 8-bit mono PCM WAV. */
    static byte[] wav() {
        int rate = 8000;
        int samples = rate / 2;
        byte[] w = new byte[44 + samples];
        System.arraycopy(ascii("RIFF"), 0, w, 0, 4);
        le(w, 4, 36 + samples, 4);
        System.arraycopy(ascii("WAVEfmt "), 0, w, 8, 8);
        le(w, 16, 16, 4); // fmt chunk size
        le(w, 20, 1, 2); // PCM
        le(w, 22, 1, 2); // mono
        le(w, 24, rate, 4);
        le(w, 28, rate, 4); // bytes per second
        le(w, 32, 1, 2); // block align
        le(w, 34, 8, 2); // bits per sample
        System.arraycopy(ascii("data"), 0, w, 36, 4);
        le(w, 40, samples, 4);
        for (int i = 0; i < samples; i++) {
            w[44 + i] = (byte) (128 + 60 * Math.sin(2 * Math.PI * 440 * i / rate));
        }
        return w;
    }

    static byte[] ascii(String s) {
        return s.getBytes(java.nio.charset.StandardCharsets.US_ASCII);
    }

    static void le(byte[] b, int at, int value, int size) {
        for (int i = 0; i < size; i++) {
            b[at + i] = (byte) (value >> (8 * i));
        }
    }
}
