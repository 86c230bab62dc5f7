package app.buffer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

import state.ProcessState;

/**
 * J37: FlatTable reads a table's vtable and answers slot offsets.
 */
public class FlatTableTest {

    @Test
    public void slotsComeFromTheVtable() {
        // vtable at 0: its length 8, the table's length 12, slot 4 at offset 4, slot 6 at offset 8
        ByteBuffer buffer = ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN);
        buffer.putShort(0, (short) 8).putShort(2, (short) 12).putShort(4, (short) 4).putShort(6, (short) 8);
        // the table at 8 points back 8 bytes to its vtable
        buffer.putInt(8, 8);

        FlatTable table = new FlatTable();
        assertNotNull(ProcessState.instance);
        ProcessState state = ProcessState.instance;
        table.init(8, buffer);
        assertEquals(0, table.vtable);
        assertEquals(8, table.getSlot(0));
        assertEquals(4, table.getSlot(4));
        assertEquals(8, table.getSlot(6));
        assertEquals(0, table.getSlot(8));
        assertEquals(0, table.getSlot(100));

        FlatTable empty = new FlatTable();
        assertSame(state, ProcessState.instance);
        empty.init(8, null);
        assertEquals(0, empty.getSlot(0));
        assertEquals(0, empty.getSlot(4));
        assertEquals(0, empty.getSlot(100));
    }
}
