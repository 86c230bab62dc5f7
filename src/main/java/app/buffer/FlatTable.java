package app.buffer;

import java.nio.ByteBuffer;

import state.ProcessState;

public class FlatTable {
    public int position;
    public ByteBuffer buffer;
    public int vtable;
    public int vtableLength;
    
    public FlatTable() {
        // The first FlatTable constructed creates the shared ProcessState; later ones reuse it.
        if (ProcessState.instance == null) ProcessState.instance = new ProcessState();
    }
    
    // Returns the entry stored at the given vtable offset, or 0 when the vtable is shorter
    public final int getSlot(final int slot) { return slot < vtableLength ? buffer.getShort(vtable + slot) : 0; }
    
    public final void init(int position, ByteBuffer buffer) {
        this.buffer = buffer;
        
        if (buffer != null) {
            this.position = position;
            // The vtable is located at a signed offset stored at the table position
            vtable = position - buffer.getInt(position);
            // The vtable's first short is its length, so getSlot returns 0 for any slot at or
            // beyond it.
            vtableLength = this.buffer.getShort(vtable);
        } else {
            // With no buffer, vtableLength 0 makes getSlot return 0 for every non-negative slot.
            this.position = vtable = 0;
            vtableLength = 0;
        }
    }
}
