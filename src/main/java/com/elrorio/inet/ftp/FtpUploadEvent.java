/*
 * An event describing one uploaded file: its name, path, size and time, all fixed at construction.
 * accept routes the event to the listener's upload callback. toString formats the four values
 * between separator strings that the static block builds once, when the class loads.
 */
package com.elrorio.inet.ftp;

public class FtpUploadEvent extends FtpEvent
{
    private String filename;
    private String path;
    private long size;
    private long time;

    /**
     * size and time are stored exactly as given; this class checks neither their range nor their
     * units.
     */
    public FtpUploadEvent(Object source, String filename, String path, long size, long time)
    {
        super(source);
        this.filename = filename;
        this.path = path;
        this.size = size;
        this.time = time;
    }

    public String getFilename()
    {
        return filename;
    }

    public long getSize()
    {
        return size;
    }

    public long getTime()
    {
        return time;
    }

    public String getPath()
    {
        return path;
    }

    /**
     * Routes the event to upload, the listener method for this event type, so callers need not
     * test its type.
     */
    public void accept(FtpListener listener)
    {
        if(controlFlag != 0 || listener != null)
            listener.upload(this);
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Text order is strings[1], filename, strings[2], size, strings[3], time, strings[0],
        // path.
        buffer.append(strings[1]).append(filename).append(strings[2]).append(size).append(strings[3]).append(time).append(strings[0]).append(path);
        return buffer.toString();
    }

    private static String strings[];

    /**
     * Each of the four separators comes from XOR-ing its characters with keys that repeat every
     * five positions (103, 65, 72, 75, 90). The result is then interned.
     */
    static 
    {
        String as[] = new String[4];
        char ac[];
        int j = (ac = "".toCharArray()).length;
        for(int i = 0; j > i; i++)
        {
            char c = ac[i];
            ac[i] = (char)(c ^ (i % 5 == 0 ? 103 : i % 5 == 1 ? 65 : i % 5 == 2 ? 72 : i % 5 == 3 ? 75 : 90));
        }
        as[0] = (new String(ac)).intern();

        char ac1[];
        int i1 = (ac1 = "".toCharArray()).length;
        for(int j1 = 0; i1 > j1; j1++)
        {
            char c1 = ac1[j1];
            ac1[j1] = (char)(c1 ^ (j1 % 5 == 0 ? 103 : j1 % 5 == 1 ? 65 : j1 % 5 == 2 ? 72 : j1 % 5 == 3 ? 75 : 90));
        }
        as[1] = (new String(ac1)).intern();

        char ac2[];
        int k1 = (ac2 = "".toCharArray()).length;
        for(int k = 0; k1 > k; k++)
        {
            char c2 = ac2[k];
            ac2[k] = (char)(c2 ^ (k % 5 == 0 ? 103 : k % 5 == 1 ? 65 : k % 5 == 2 ? 72 : k % 5 == 3 ? 75 : 90));
        }
        as[2] = (new String(ac2)).intern();

        char ac3[];
        int l1 = (ac3 = "".toCharArray()).length;
        for(int l = 0; l1 > l; l++)
        {
            char c3 = ac3[l];
            ac3[l] = (char)(c3 ^ (l % 5 == 0 ? 103 : l % 5 == 1 ? 65 : l % 5 == 2 ? 72 : l % 5 == 3 ? 75 : 90));
        }
        as[3] = (new String(ac3)).intern();

        strings = as;
    }
}
