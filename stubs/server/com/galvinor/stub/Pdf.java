// Stub server helper: writes a tiny valid PDF (Helvetica text lines, 50 a page) for the reports and the salary slip.
package com.galvinor.stub;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class Pdf {
    private static final int LINES_PER_PAGE = 50;

    private Pdf() {
    }

    /** A PDF with the title on top of the first page and the lines below it, as many pages as needed. */
    public static byte[] document(String title, List<String> lines) {
        List<String> all = new ArrayList<>();
        all.add(title);
        all.add("");
        all.addAll(lines);
        int pages = Math.max(1, (all.size() + LINES_PER_PAGE - 1) / LINES_PER_PAGE);
        // objects: 1 catalog, 2 pages, 3 font, then page i = 4 + 2i and its content 5 + 2i
        List<String> objects = new ArrayList<>();
        objects.add("<< /Type /Catalog /Pages 2 0 R >>");
        StringBuilder kids = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            kids.append(4 + 2 * i).append(" 0 R ");
        }
        objects.add("<< /Type /Pages /Kids [" + kids.toString().trim() + "] /Count " + pages + " >>");
        objects.add("<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>");
        for (int i = 0; i < pages; i++) {
            StringBuilder text = new StringBuilder("BT /F1 11 Tf 14 TL 40 800 Td\n");
            for (String line : all.subList(i * LINES_PER_PAGE, Math.min(all.size(), (i + 1) * LINES_PER_PAGE))) {
                text.append('(').append(escape(line)).append(") Tj T*\n");
            }
            text.append("ET");
            int length = text.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            objects.add("<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 3 0 R >> >> /Contents "
                    + (5 + 2 * i) + " 0 R >>");
            objects.add("<< /Length " + length + " >>\nstream\n" + text + "\nendstream");
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        write(out, "%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.size(); i++) {
            offsets.add(out.size());
            write(out, (i + 1) + " 0 obj\n" + objects.get(i) + "\nendobj\n");
        }
        int xref = out.size();
        StringBuilder tail = new StringBuilder("xref\n0 " + (objects.size() + 1) + "\n0000000000 65535 f \n");
        for (int offset : offsets) {
            tail.append(String.format("%010d 00000 n \n", offset));
        }
        tail.append("trailer\n<< /Size ").append(objects.size() + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        write(out, tail.toString());
        return out.toByteArray();
    }

    private static String escape(String line) {
        StringBuilder b = new StringBuilder();
        for (char ch : line.toCharArray()) {
            if (ch == '(' || ch == ')' || ch == '\\') {
                b.append('\\');
            }
            b.append(ch < 256 ? ch : '?');
        }
        return b.toString();
    }

    private static void write(ByteArrayOutputStream out, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.ISO_8859_1);
        out.write(bytes, 0, bytes.length);
    }
}
