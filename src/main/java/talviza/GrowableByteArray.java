/*
 * Collects bytes one at a time into an array that doubles when full, and hands back a copy trimmed
 * to the bytes written.
 */
package talviza;

import java.util.Arrays;

public class GrowableByteArray
{
    static int flags;
    private int length;
    private byte[] data;

    public static void enableFlag()
    {
        flags |= 2048;
    }

    public GrowableByteArray()
    {
        this(10);
    }

    public GrowableByteArray(int capacity)
    {
        // A negative capacity falls back to 10; zero is kept and grows to 1 on the first append.
        if (capacity < 0)
        {
            capacity = 10;
        }

        data = new byte[capacity];
        length = 0;
    }

    public void append(byte value)
    {
        if (length >= data.length && length >= Integer.MAX_VALUE)
        {
            throw new RuntimeException("Array reached maximum size");
        }
        else
        {
            if (length >= data.length)
            {
                long doubled;
                int newLength = (doubled = data.length << 1) > Integer.MAX_VALUE ? Integer.MAX_VALUE : (int)doubled;
                // Math.max keeps a zero-length buffer growing: 0 doubled is 0, so it becomes 1.
                data = Arrays.copyOf(data, Math.max(newLength, 1));
            }

            data[length] = value;
            ++length;
        }
    }

    public byte[] toArray()
    {
        return Arrays.copyOf(data, length);
    }
}
