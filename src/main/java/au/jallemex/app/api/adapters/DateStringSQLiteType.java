package au.jallemex.app.api.adapters;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;

import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Keeps a java.util.Date column as SQLite text in the form "yyyy-MM-dd HH:mm:ss" of the default
 * time zone at the time of the read or write, for example "2020-01-31 14:05:00". Text in that
 * form sorts in time order, so query builder comparisons and raw BETWEEN bounds formatted with
 * Utils.sdfDateCalenderFormat work on these columns as plain strings.
 */
public class DateStringSQLiteType extends StringType {

    public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private static final DateStringSQLiteType singleTon = new DateStringSQLiteType();

    public static DateStringSQLiteType getSingleton() {
        return singleTon;
    }

    private DateStringSQLiteType() {
        super(SqlType.STRING, new Class<?>[]{Date.class});
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) {
        if (javaObject == null)
            return null;
        return new SimpleDateFormat(DATE_FORMAT, Locale.US).format((Date) javaObject);
    }

    /**
     * Text that does not parse, such as an empty string, reads back as null.
     */
    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {
        if (sqlArg == null)
            return null;
        String value = sqlArg.toString();
        if (value.trim().isEmpty())
            return null;
        try {
            return new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(value);
        } catch (ParseException e) {
            return null;
        }
    }
}
