/*
 * An event carrying a renamed file's old name, new name and path, all fixed at construction.
 * accept hands the event to the listener's renameFile callback. toString joins the three values
 * with separator strings that the static block builds once, when the class loads.
 */
package com.elrorio.inet.ftp;

public class FtpRenameFileEvent extends FtpEvent
{
    private String oldName;
    private String newName;
    private String path;

    public FtpRenameFileEvent(Object source, String oldName, String newName, String path)
    {
        super(source);
        this.oldName = oldName;
        this.newName = newName;
        this.path = path;
    }

    /**
     * The event chooses the listener callback itself, so callers can pass any FtpEvent through
     * accept without testing its type.
     */
    public void accept(FtpListener listener)
    {
        if(controlFlag != 0 || listener != null)
            listener.renameFile(this);
    }

    public String getPath()
    {
        return path;
    }

    public String getOldName()
    {
        return oldName;
    }

    public String getNewName()
    {
        return newName;
    }

    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        // Text order is strings[2], old name, strings[0], new name, strings[1], path; the
        // separators do not change after class loading.
        buffer.append(strings[2]).append(oldName).append(strings[0]).append(newName).append(strings[1]).append(path);
        return buffer.toString();
    }

    private static String strings[];

    /**
     * Each of the three separators is built by XOR-ing every character with a key that repeats
     * every five positions (78, 87, 102, 81, 121). The result is then interned.
     */
    static 
    {
        String as[] = new String[3];
        char ac[];
        int k = (ac = "".toCharArray()).length;
        for(int i = 0; k > i; i++)
        {
            char c = ac[i];
            ac[i] = (char)(c ^ (i % 5 == 0 ? 78 : i % 5 == 1 ? 87 : i % 5 == 2 ? 102 : i % 5 == 3 ? 81 : 121));
        }
        as[0] = (new String(ac)).intern();

        char ac1[];
        int i1 = (ac1 = "".toCharArray()).length;
        for(int j1 = 0; i1 > j1; j1++)
        {
            char c3 = ac1[j1];
            ac1[j1] = (char)(c3 ^ (j1 % 5 == 0 ? 78 : j1 % 5 == 1 ? 87 : j1 % 5 == 2 ? 102 : j1 % 5 == 3 ? 81 : 121));
        }
        as[1] = (new String(ac1)).intern();

        char ac2[];
        int k1 = (ac2 = "".toCharArray()).length;
        for(int j = 0; k1 > j; j++)
        {
            char c1 = ac2[j];
            ac2[j] = (char)(c1 ^ (j % 5 == 0 ? 78 : j % 5 == 1 ? 87 : j % 5 == 2 ? 102 : j % 5 == 3 ? 81 : 121));
        }
        as[2] = (new String(ac2)).intern();

        strings = as;
    }
}
