package ilog.jlm;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * The method and field references in the constant pool of a class file, each as
 * "pkg.Class.member".
 */
public final class JlmClassInfo
{
    private static final int MAGIC = 0xCAFEBABE;

    private final LinkedList methodReferences = new LinkedList();
    private final LinkedList fieldReferences = new LinkedList();

    /**
     * Data without the class file magic number gives no references; a truncated or unknown
     * constant pool is an IOException.
     */
    public JlmClassInfo(InputStream stream) throws IOException
    {
        DataInputStream in = new DataInputStream(stream);
        int magic;
        try
        {
            magic = in.readInt();
        }
        catch (EOFException eofe)
        {
            return;
        }
        if (magic != MAGIC)
            return;
        in.readUnsignedShort(); // minor version
        in.readUnsignedShort(); // major version
        int count = in.readUnsignedShort();
        int[] tags = new int[count];
        String[] utf8 = new String[count];
        int[] first = new int[count];
        int[] second = new int[count];
        for (int i = 1; i < count; i++)
        {
            tags[i] = in.readUnsignedByte();
            switch (tags[i])
            {
            case 1: // Utf8
                utf8[i] = in.readUTF();
                break;
            case 7: // Class
            case 8: // String
            case 16: // MethodType
            case 19: // Module
            case 20: // Package
                first[i] = in.readUnsignedShort();
                break;
            case 9: // Fieldref
            case 10: // Methodref
            case 11: // InterfaceMethodref
            case 12: // NameAndType
                first[i] = in.readUnsignedShort();
                second[i] = in.readUnsignedShort();
                break;
            case 3: // Integer
            case 4: // Float
            case 17: // Dynamic
            case 18: // InvokeDynamic
                in.readInt();
                break;
            case 5: // Long
            case 6: // Double
                in.readLong();
                i++; // takes two entries
                break;
            case 15: // MethodHandle
                in.readUnsignedByte();
                in.readUnsignedShort();
                break;
            default:
                throw new IOException("Unknown constant pool tag " + tags[i] + " at entry " + i);
            }
        }
        for (int i = 1; i < count; i++)
        {
            if (tags[i] < 9 || tags[i] > 11)
                continue;
            String reference = utf8[first[first[i]]].replace('/', '.') + "." + utf8[first[second[i]]];
            if (tags[i] == 9)
                fieldReferences.add(reference);
            else
                methodReferences.add(reference);
        }
    }

    public Iterator getMethodReferences()
    {
        return methodReferences.iterator();
    }

    public Iterator getFieldReferences()
    {
        return fieldReferences.iterator();
    }
}
