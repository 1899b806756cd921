package bytes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class ByteArrayResourceTest {
    @Test
    public void holdsTheArrayItself() {
        byte[] bytes = {1, 2, 3};
        ByteArrayResource resource = new ByteArrayResource(bytes);
        assertSame(bytes, resource.get());
        assertEquals(3, resource.size());
        assertEquals(byte[].class, resource.getType());
    }

    @Test(expected = NullPointerException.class)
    public void rejectsNull() {
        new ByteArrayResource(null);
    }
}
