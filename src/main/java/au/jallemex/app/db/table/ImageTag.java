/*
 * Maps image tag rows of an ORMLite table, keyed by _id, and Gson JSON with the keys id and name
 * onto one object. Static helpers save, list, fetch and delete tags through the DAO held on
 * MainApplication. The class also acts as a CharSequence whose characters are those of the tag
 * name. SQL failures are printed and turned into null or a silent no-op.
 */
package au.jallemex.app.db.table;

import au.jallemex.app.app.MainApplication;

import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "imageTag")
public class ImageTag implements CharSequence {

    public static final String KEY_ACTUAL_IMAGE_TAG_ID = "_id";
    public final String KEY_IMAGE_TAG_NAME = "name";
    public final String KEY_IMAGE_TAG_DESCRIPTION = "description";
    private final String TAG = "ImageTag";
    private final String JSON_ACTUAL_IMAGE_TAG_ID = "id";
    private final String JSON_IMAGE_TAG_NAME = "name";
    /**
     * Primary key read from the JSON key id. getActualImageTagId unboxes it, so a tag whose id was
     * never set throws NullPointerException there.
     */
    @SerializedName(JSON_ACTUAL_IMAGE_TAG_ID)
    @DatabaseField(columnName = KEY_ACTUAL_IMAGE_TAG_ID, id = true)
    private Integer actualImageTagId;

    @SerializedName(JSON_IMAGE_TAG_NAME)
    @DatabaseField(columnName = KEY_IMAGE_TAG_NAME)
    private String iamgeTagName;

    public ImageTag(){

    }

    public int getActualImageTagId() {
        return actualImageTagId;
    }

    public void setActualImageTagId(int actualImageTagId) {
        this.actualImageTagId = actualImageTagId;
    }

    public String getIamgeTagName() {
        return iamgeTagName;
    }

    public void setIamgeTagName(String iamgeTagName) {
        this.iamgeTagName = iamgeTagName;
    }

    /**
     * createOrUpdate inserts a row when none has this id and updates the existing row otherwise.
     */
    public void save() {
        try {
            MainApplication.ImageTagDao.createOrUpdate(this);
        } catch (SQLException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns every tag row with no ordering, or null when the query fails.
     */
    public static List<ImageTag> getTags() {
        try {
            QueryBuilder<ImageTag, Integer> ImageTagQueryBuilder = MainApplication.ImageTagDao.queryBuilder();
            List<ImageTag> invoices = ImageTagQueryBuilder.query();
            return invoices;

        } catch (SQLException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * A null id returns null without querying; otherwise returns the first row whose _id matches,
     * or null.
     */
    public static ImageTag getByID(Integer imagetagId) {
        if (imagetagId == null)
            return null;

        try {
            ImageTag imageTag = MainApplication.ImageTagDao
                    .queryBuilder()
                    .where()
                    .eq(KEY_ACTUAL_IMAGE_TAG_ID, imagetagId)
                    .queryForFirst();

            return imageTag;

        } catch (SQLException e) {
            e.printStackTrace();
        }

        return null;
    }

    public static void delete(ImageTag tag){
        try{
            MainApplication.ImageTagDao.delete(tag);
        }
        catch (SQLException ex){
            ex.printStackTrace();
        }
    }

    /**
     * The text of a tag is its name. A tag without a name returns null here, and the CharSequence
     * methods below throw NullPointerException for it.
     */
    @Override
    public String toString(){
        return iamgeTagName;
    }

    @Override
    public char charAt(int index) {
        return iamgeTagName.charAt(index);
    }

    @Override
    public int length() {
        return iamgeTagName.length();
    }

    @Override
    public CharSequence subSequence(int start, int end) {
        // Returns the part of the name from start up to end.
        return iamgeTagName.subSequence(start, end);
    }
}
