// Generates the media files the stand-in serves (no canned binaries): a PNG/JPEG image and an
// animated GIF drawn with java.awt (headless), a WAV tone, a one-page PDF or text document, and the
// JPEG frames of the MJPEG camera stream.
package standin;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class MediaMaker {

    static {
        if (System.getProperty("java.awt.headless") == null)
            System.setProperty("java.awt.headless", "true");
    }

    private MediaMaker() { }

    /** A 320x240 picture: gradient, a sun, the media's name and ID. */
    static byte[] image(String name, int id, String format) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setPaint(new GradientPaint(0, 0, new Color(0x2E6FD8), 0, 240, new Color(0xA8D8FF)));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(0xFFD23F));
        g.fillOval(220, 30, 60, 60);
        g.setColor(new Color(0x3A7D2C));
        g.fillRect(0, 180, 320, 60);
        g.setColor(Color.WHITE);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 22));
        g.drawString(name, 20, 60);
        g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 14));
        g.drawString("Stand-in media #" + id, 20, 85);
        g.dispose();
        return encode(img, format);
    }

    /** A looping 160x120 GIF of 4 frames (0.3 s each): a square moving along a line. */
    static byte[] gif(String name) {
        try {
            ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ImageOutputStream out = ImageIO.createImageOutputStream(bytes)) {
                writer.setOutput(out);
                writer.prepareWriteSequence(null);
                ImageWriteParam param = writer.getDefaultWriteParam();
                for (int frame = 0; frame < 4; frame++) {
                    BufferedImage img = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
                    Graphics2D g = graphics(img);
                    g.setColor(Color.WHITE);
                    g.fillRect(0, 0, 160, 120);
                    g.setColor(new Color(0x157CD6));
                    g.fillRect(10 + frame * 35, 40, 30, 30);
                    g.setColor(Color.BLACK);
                    g.drawString(name + " " + (frame + 1) + "/4", 10, 105);
                    g.dispose();
                    IIOMetadata meta = writer.getDefaultImageMetadata(ImageTypeSpecifier.createFromRenderedImage(img), param);
                    String format = meta.getNativeMetadataFormatName();
                    IIOMetadataNode root = (IIOMetadataNode) meta.getAsTree(format);
                    IIOMetadataNode control = child(root, "GraphicControlExtension");
                    control.setAttribute("disposalMethod", "none");
                    control.setAttribute("userInputFlag", "FALSE");
                    control.setAttribute("transparentColorFlag", "FALSE");
                    control.setAttribute("delayTime", "30");
                    control.setAttribute("transparentColorIndex", "0");
                    if (frame == 0) {
                        IIOMetadataNode extensions = child(root, "ApplicationExtensions");
                        IIOMetadataNode loop = new IIOMetadataNode("ApplicationExtension");
                        loop.setAttribute("applicationID", "NETSCAPE");
                        loop.setAttribute("authenticationCode", "2.0");
                        loop.setUserObject(new byte[]{1, 0, 0});
                        extensions.appendChild(loop);
                    }
                    meta.setFromTree(format, root);
                    writer.writeToSequence(new IIOImage(img, null, meta), param);
                }
                writer.endWriteSequence();
            }
            writer.dispose();
            return bytes.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The named child of a metadata tree, added if missing. */
    private static IIOMetadataNode child(IIOMetadataNode root, String name) {
        for (int i = 0; i < root.getLength(); i++)
            if (root.item(i).getNodeName().equals(name))
                return (IIOMetadataNode) root.item(i);
        IIOMetadataNode node = new IIOMetadataNode(name);
        root.appendChild(node);
        return node;
    }

    /** One second of a 440 Hz tone, 8 kHz 16-bit mono PCM, fading out. */
    static byte[] wav() {
        int rate = 8000, samples = rate;
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        b.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        b.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            b.putShort((short) (Math.sin(2 * Math.PI * 440 * i / rate) * 12000 * (1 - i / (double) samples)));
        return b.array();
    }

    /** A one-page PDF (Helvetica text) with a title and a few lines. */
    static byte[] pdf(String name, int id) {
        String text = "BT /F1 20 Tf 72 770 Td (" + pdfText(name) + ") Tj /F1 12 Tf 0 -30 Td (Stand-in document for media #" + id
                + ") Tj 0 -18 Td (Generated by the stand-in server at start.) Tj ET";
        String[] parts = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(parts[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(parts.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets)
            pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(parts.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A small text document. */
    static byte[] text(String name, int id) {
        return (name + "\nStand-in document for media #" + id + "\n").getBytes(StandardCharsets.UTF_8);
    }

    /** One 320x240 JPEG camera frame: the frame number, the time and a bar that moves. */
    static byte[] cameraFrame(String name, int frame, String time) {
        BufferedImage img = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = graphics(img);
        g.setColor(new Color(0x202830));
        g.fillRect(0, 0, 320, 240);
        g.setColor(new Color(0x57B846));
        g.fillRect((frame * 16) % 320, 150, 40, 40);
        g.setStroke(new BasicStroke(2));
        g.setColor(Color.WHITE);
        g.drawRect(4, 4, 311, 231);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 18));
        g.drawString(name, 16, 36);
        g.drawString(time, 16, 64);
        g.drawString("frame " + frame, 16, 92);
        g.dispose();
        return encode(img, "jpg");
    }

    private static Graphics2D graphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        return g;
    }

    private static byte[] encode(BufferedImage img, String format) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (!ImageIO.write(img, format, out))
                throw new IOException("no ImageIO writer for " + format);
            return out.toByteArray();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String pdfText(String s) {
        return s.replaceAll("[^\\x20-\\x7E]", "?").replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
    }
}
