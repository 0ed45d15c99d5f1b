package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The one wire layout of a Packet, shared by host and joiner: [command][team][slot][flags][n], n x [len][bytes]. */
public class PacketTest {
	@Test
	public void encodesAndDecodesBothWays() {
		Packet p = new Packet(2);
		p.command = 22;
		p.team = -3;
		p.slot = 1;
		p.flags = 7;
		p.payloads[0] = "dm_leto_04.txt".getBytes();
		p.payloadLengths[0] = 14;
		p.payloads[1] = BluetoothController.intToBytes(-2);
		p.payloadLengths[1] = 4;
		byte[] wire = p.encode();
		// 5 header bytes, then 1 + 14 for the file name and 1 + 4 for the int, so 25 in all.
		assertEquals(5 + 15 + 5, wire.length);
		assertArrayEquals(new byte[] { 22, -3, 1, 7, 2, 14, 'd', 'm' }, java.util.Arrays.copyOf(wire, 8));
		// The int is written big-endian: -2 becomes FF FF FF FE, after its length byte 4, at bytes
		// 20 to 24.
		assertArrayEquals(new byte[] { 4, -1, -1, -1, -2 }, java.util.Arrays.copyOfRange(wire, 20, 25));
		// decode reads only the given length, so the zero padding after it is ignored.
		byte[] frame = java.util.Arrays.copyOf(wire, 672); // as received into an MTU-sized buffer
		Packet q = Packet.decode(frame, wire.length);
		assertEquals(22, q.command);
		assertEquals(-3, q.team);
		assertEquals(1, q.slot);
		assertEquals(7, q.flags);
		assertEquals("dm_leto_04.txt", new String(q.payloads[0]));
		assertEquals(-2, BluetoothController.bytesToInt(q.payloads[1]));
		assertArrayEquals(wire, q.encode());
	}

	@Test
	public void aControlPacketHasNoPayloadAndATruncatedFrameIsRefused() {
		Packet kick = new Packet(0);
		kick.command = 127;
		assertArrayEquals(new byte[] { 127, 0, 0, 0, 0 }, kick.encode());
		assertEquals(127, Packet.decode(kick.encode(), 5).command);
		// This frame announces one payload of 4 bytes, but only 2 follow. A frame shorter than the
		// 5-byte header is also refused.
		assertNull(Packet.decode(new byte[] { 22, 0, 0, 0, 1, 4, 0, 0 }, 8));
		assertNull(Packet.decode(new byte[] { 22, 0, 0 }, 3));
	}
}
