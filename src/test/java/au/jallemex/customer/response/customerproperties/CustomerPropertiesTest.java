/*
 * Parses a property JSON with one field and one option into CustomerProperties with Gson, writes
 * it through ObjectOutputStream and reads it back. It then checks that the nested field name and
 * option value came through. A nested class that is not Serializable would make the write throw
 * NotSerializableException, failing the test.
 */
package au.jallemex.customer.response.customerproperties;

import static org.junit.Assert.assertEquals;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/** A customer's property as the server sends it, with its fields, goes whole through Java serialisation (a Serializable extra). */
public class CustomerPropertiesTest {

    @Test
    public void aPropertyWithFieldsIsSerializable() throws Exception {
        // Gson's fromJson parses leniently, so the unquoted names and single-quoted strings here
        // are accepted.
        CustomerProperties property = new Gson().fromJson("{property_id: 3, customer_property_id: 7, value: 'Home',"
                + " fields: [{property_field_id: 11, property_field_name: 'Pets', type_text: 'list', is_required: 1, value: 'Dog',"
                + " options: [{property_field_value_id: 5, property_field_id: 11, value: 'Dog'}]}]}", CustomerProperties.class);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The try-with-resources block closes the stream, which flushes it, before the bytes are
        // copied out.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(property);
        }
        // Reading from the copied bytes gives a new object graph, so the assertions check
        // deserialised data rather than the parsed original.
        CustomerProperties read = (CustomerProperties) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals("Pets", read.getFields().get(0).getProperty_field_name());
        assertEquals("Dog", read.getFields().get(0).getOptions().get(0).getValue());
    }
}
