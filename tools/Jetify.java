/*
 * Build tool: renames the support-library classes that floatingsearchview 2.1.1 (and its
 * viewpropertyobjectanimator 1.2.0) and android-maps-utils 0.4.4 (support-library builds) refer to,
 * to their AndroidX names, in the class files of a jar, in place. Run by pom.xml as a single-file
 * program: java tools/Jetify.java classes.jar
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class Jetify {
    private static final String[][] NAMES = {
        {"android/support/v7/view/menu/", "androidx/appcompat/view/menu/"},
        {"android/support/v7/view/SupportMenuInflater", "androidx/appcompat/view/SupportMenuInflater"},
        {"android/support/v7/widget/ListPopupWindow", "androidx/appcompat/widget/ListPopupWindow"},
        {"android/support/v7/widget/CardView", "androidx/cardview/widget/CardView"},
        {"android/support/v7/widget/LinearLayoutManager", "androidx/recyclerview/widget/LinearLayoutManager"},
        {"android/support/v7/widget/RecyclerView", "androidx/recyclerview/widget/RecyclerView"},
        {"android/support/v7/graphics/drawable/", "androidx/appcompat/graphics/drawable/"},
        {"android/support/v4/widget/DrawerLayout", "androidx/drawerlayout/widget/DrawerLayout"},
        {"android/support/v4/view/", "androidx/core/view/"},
        {"android/support/v4/graphics/drawable/", "androidx/core/graphics/drawable/"},
        {"android/support/v4/content/", "androidx/core/content/"},
        {"android/support/v4/util/", "androidx/collection/"},
        {"android/support/annotation/", "androidx/annotation/"},
    };

    public static void main(String[] args) throws IOException {
        Path jar = Paths.get(args[0]);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(jar));
             ZipOutputStream zip = new ZipOutputStream(out)) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                byte[] bytes = in.readAllBytes();
                zip.putNextEntry(new ZipEntry(entry.getName()));
                zip.write(entry.getName().endsWith(".class") ? rename(bytes) : bytes);
            }
        }
        Files.write(jar, out.toByteArray());
    }

    /** Rewrites the class file's UTF-8 constants, which hold every class name and descriptor. */
    private static byte[] rename(byte[] bytes) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(bytes));
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buffer);
        out.writeInt(in.readInt());
        out.writeInt(in.readInt());
        int count = in.readUnsignedShort();
        out.writeShort(count);
        for (int i = 1; i < count; i++) {
            int tag = in.readUnsignedByte();
            out.writeByte(tag);
            switch (tag) {
                case 1:
                    String text = in.readUTF();
                    for (String[] name : NAMES) text = text.replace(name[0], name[1]);
                    out.writeUTF(text);
                    break;
                case 5: case 6:
                    out.writeLong(in.readLong());
                    i++;
                    break;
                case 3: case 4: case 9: case 10: case 11: case 12: case 17: case 18:
                    out.writeInt(in.readInt());
                    break;
                case 15:
                    out.writeByte(in.readUnsignedByte());
                    out.writeShort(in.readUnsignedShort());
                    break;
                case 7: case 8: case 16: case 19: case 20:
                    out.writeShort(in.readUnsignedShort());
                    break;
                default:
                    throw new IOException("constant tag " + tag);
            }
        }
        in.transferTo(out);
        return buffer.toByteArray();
    }
}
