/*
 * Rewrites each class file named on the command line in place, changing support-library class
 * names to their AndroidX names inside every Utf8 constant. It copies the header and then walks
 * the constant pool entry by entry, because only by sizing each entry can it tell where the next
 * one starts. It edits only Utf8 entries and copies every byte after the pool unchanged.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Jetifier's part of an Android build, for the classes named on the command line: a library built
 * on the support library (graphview 4.2.2) gets the AndroidX names of the support classes it uses.
 * Only the constant pool's strings change; run with `java build/Jetify.java File.class...`.
 */
public class Jetify {
    static final String[][] NAMES = {
            {"android/support/v4/widget/EdgeEffectCompat", "androidx/core/widget/EdgeEffectCompat"},
            {"android/support/v4/view/ViewCompat", "androidx/core/view/ViewCompat"},
    };

    public static void main(String[] args) throws Exception {
        for (String file : args) {
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            // The magic number, then the minor and major version, all copied unchanged.
            out.writeInt(in.readInt());
            out.writeInt(in.readInt());
            int count = in.readUnsignedShort();
            out.writeShort(count);
            // Pool indexes run from 1 to count minus 1. The entry count and order never change, so
            // every index used later in the file stays valid.
            for (int i = 1; i < count; i++) {
                int tag = in.readUnsignedByte();
                out.writeByte(tag);
                if (tag == 1) {
                    // readUTF and writeUTF use the same two-byte length prefix and modified UTF-8
                    // as a class file's Utf8 constant, so a longer replacement gets a correct new
                    // length.
                    String s = in.readUTF();
                    // This is a plain substring replace, so names embedded in descriptors and
                    // signatures change too.
                    for (String[] n : NAMES) s = s.replace(n[0], n[1]);
                    out.writeUTF(s);
                } else {
                    // Integer, Float, Fieldref..NameAndType, Dynamic, InvokeDynamic: 4 bytes;
                    // Long and Double: 8 bytes and two slots; Class, String, MethodType, Module,
                    // Package: 2 bytes; MethodHandle: 3 bytes.
                    int size = tag == 5 || tag == 6 ? 8 : tag == 15 ? 3 : tag == 7 || tag == 8 || tag == 16 || tag == 19 || tag == 20 ? 2 : 4;
                    byte[] value = new byte[size];
                    in.readFully(value);
                    out.write(value);
                    if (size == 8) i++;
                }
            }
            // Access flags, fields, methods and attributes follow the pool and need no change.
            in.transferTo(out);
            in.close();
            Files.write(Paths.get(file), bytes.toByteArray());
        }
    }
}
