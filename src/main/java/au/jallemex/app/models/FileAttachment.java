package au.jallemex.app.models;

/**
 * One file attached to a booking, as the web service lists it: the file name and size shown,
 * whether it is a work order (1), its description, and the path it is downloaded from.
 */
public class FileAttachment {

    private String file_name;
    private String size;
    private int work_order;
    private String description;
    private String path;

    public String getFile_name() {
        return file_name;
    }

    public String getSize() {
        return size;
    }

    public int getWork_order() {
        return work_order;
    }

    public String getDescription() {
        return description;
    }

    public String getPath() {
        return path;
    }
}
