package talviza;

import java.awt.Image;
import java.io.DataInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import javax.swing.ImageIcon;

public class ResourceLoader
{
    /**
     * Resource names are resolved under this classpath folder.
     */
    private static String resourcePrefix = "/res/";

    /**
     * Returns null when the resource is missing or reading fails, because every exception is
     * swallowed. The result array is sized from available() before reading starts and grows when
     * the stream holds more. Chunks are copied in at increasing offsets.
     */
    static byte[] readResource(String name)
    {
        byte[] data = null;

        try
        {
            InputStream in = ResourceLoader.class.getResourceAsStream(resourcePrefix + name);
            DataInputStream stream = new DataInputStream(in);
            data = new byte[stream.available()];
            byte[] buffer = new byte[65536];
            int offset = 0;
            int read;

            do
            {
                read = stream.read(buffer);

                if (read > 0)
                {
                    if (offset + read > data.length)
                    {
                        data = Arrays.copyOf(data, offset + read);
                    }
                    System.arraycopy(buffer, 0, data, offset, read);
                }

                offset += read;
            }
            while (read > 0);

            stream.close();
            in.close();
        }
        catch (Exception e)
        {
            data = null;
        }

        return data;
    }

    /**
     * A null name yields null. A load that throws prints the trace and returns null.
     */
    public static Image loadImage(String name)
    {
        if (name == null)
        {
            return null;
        }
        else
        {
            try
            {
                URL resource = ResourceLoader.class.getResource(resourcePrefix + name);
                return (new ImageIcon(resource)).getImage();
            }
            catch (Exception e)
            {
                e.printStackTrace();
                return null;
            }
        }
    }
}
