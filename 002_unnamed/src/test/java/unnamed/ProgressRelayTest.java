package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;

import org.junit.jupiter.api.Test;

/** The import task of a transfer: its progress updates reach the task and the transfer's status line. */
class ProgressRelayTest {

    @Test
    void progressAndMessageAreRelayed() {
        FileTransfer transfer = new FileTransfer(null, new File("scan.e57"));
        ProgressRelay relay = new ProgressRelay(transfer, null);
        relay.onStatus(42.4f, "reading scan.e57");
        assertEquals(42, relay.getProgress());
        assertEquals("reading scan.e57", transfer.getStatus().getText());
        // a missing message leaves the status line as it was
        relay.onStatus(60f, null);
        assertEquals(60, relay.getProgress());
        assertEquals("reading scan.e57", transfer.getStatus().getText());
    }
}
