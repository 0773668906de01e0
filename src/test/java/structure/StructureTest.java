/*
 * Checks the message structure classes. Every field type is written by StructValueSetter and read
 * back by a second set of fields. Further tests cover big money formatting, char and string
 * encoding, GetBytePacket writing the same bytes as the matching fields, ComprMsgPkt compressing
 * only when that helps, and ExtractPacket assembling chunks. decompressed undoes the compressed
 * packet layout that GetBytePacket and ComprMsgPkt share.
 */
package structure;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import compressEncr.CompressPacket;

import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;

import org.junit.jupiter.api.Test;

class StructureTest {

    /**
     * A compressed packet starts with two shorts: the compressed length, then the uncompressed
     * length. The rest goes to CompressPacket.decompress with both lengths.
     */
    private static byte[] decompressed(byte[] packet) throws Exception {
        int comprLen = TypeConverter.byteToShort(packet[0], packet[1]);
        int unComprLen = TypeConverter.byteToShort(packet[2], packet[3]);
        assertEquals(packet.length - 4, comprLen);
        return new CompressPacket().decompress(Arrays.copyOfRange(packet, 4, packet.length), comprLen, unComprLen);
    }

    @Test
    void everyFieldTypeIsWrittenAndReadBack() throws Exception {
        Date date = new GregorianCalendar(2026, 0, 2, 3, 4, 5).getTime();
        BaseStructure[] fields = {new StructString("S", 6, "text"), new StructByte("B", (byte) -5),
            new StructChar("C", 'x'), new StructBoolean("Bo", true), new StructShort("Sh", -1234),
            new StructInt("I", 0x01020304, ByteOrder.BIG_ENDIAN), new StructDate("D", date),
            new StructFloat("F", 1.5f), new StructLong("L", 1L << 40), new StructDouble("Do", -2.25),
            new StructMoney("M", 12.34f), new StructBigMoney("BM", 1234567.89), new StructShortMoney("SM", 3.21f)};
        byte[] message = new StructValueSetter(fields).getByteArr((short) 300);
        // Header 4, then each field in order: string 6, byte, char and boolean 3, short 2, int 4,
        // date 4, float 4, long 8, double 8, money 4, big money 8 and short money 2, for 57 bytes
        // in all.
        assertEquals(4 + 6 + 3 + 2 + 4 + 4 + 4 + 8 + 8 + 4 + 8 + 2, message.length);
        assertEquals(message.length, TypeConverter.byteToShort(message[0], message[1]));
        assertEquals(300, TypeConverter.byteToShort(message[2], message[3]));
        // The text is padded with spaces to the field's 6 byte width.
        assertEquals("text  ", new String(message, 4, 6));
        // The int starts at byte 15, after header 4, string 6, three one-byte fields and short 2.
        // BIG_ENDIAN puts 0x01 first.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, Arrays.copyOfRange(message, 15, 19));

        StructString s = new StructString("S", 6, "");
        StructByte b = new StructByte("B", (byte) 0);
        StructChar c = new StructChar("C", ' ');
        StructBoolean bo = new StructBoolean("Bo", false);
        StructShort sh = new StructShort("Sh", 0);
        StructInt i = new StructInt("I", 0, ByteOrder.BIG_ENDIAN);
        StructDate d = new StructDate("D", 0);
        StructFloat f = new StructFloat("F", 0);
        StructLong l = new StructLong("L", 0);
        StructDouble dbl = new StructDouble("Do", 0);
        StructMoney m = new StructMoney("M", 0);
        StructBigMoney bm = new StructBigMoney("BM", 0);
        StructShortMoney sm = new StructShortMoney("SM", 0);
        // Reading takes the body without its 4 byte header and fills the fields in array order.
        new StructValueSetter(new BaseStructure[]{s, b, c, bo, sh, i, d, f, l, dbl, m, bm, sm},
                Arrays.copyOfRange(message, 4, message.length));
        // The padding is dropped on reading, so "text  " gives back "text".
        assertEquals("text", s.getValue());
        assertEquals(-5, b.getValue());
        assertEquals('x', c.getValue());
        assertTrue(bo.getValue());
        assertEquals(-1234, sh.getValue());
        assertEquals(0x01020304, i.getValue());
        assertEquals(date, d.getValue());
        assertEquals(1.5f, f.getValue());
        assertEquals(1L << 40, l.getValue());
        assertEquals(-2.25, dbl.getValue());
        assertEquals(12.34f, m.getValue());
        assertEquals(1234567.89, bm.getValue());
        // setValue followed by getValue must give 0.29 back exactly.
        bm.setValue(0.29);
        assertEquals(0.29, bm.getValue());
        assertEquals(3.21f, sm.getValue());
    }

    @Test
    void bigMoneyIsFormattedToTheCent() {
        assertEquals(new DecimalFormat("0.00").format(1234567.89), new StructBigMoney("BM", 1234567.89).getValue("0.00"));
    }

    @Test
    void charReadsItsOwnByteAbove0x7F() {
        StructChar c = new StructChar("C", ' ');
        // 'é' is above 0x7F, and its one written byte must read back as the same char.
        c.setValue(new StructChar("C", '\u00e9').toBytes());
        assertEquals('\u00e9', c.getValue());
    }

    @Test
    void stringFieldKeepsItsLength() {
        // Text longer than the width is cut to it. Leading spaces are dropped and the rest is
        // padded, so " ab " becomes "ab  ".
        assertEquals("abc", new String(new StructString("S", 3, "abcdef").toBytes()));
        assertEquals("ab  ", new String(new StructString("S", 4, " ab ").toBytes()));
    }

    @Test
    void getBytePacketWritesWhatTheFieldsWriteAndCompressesIt() throws Exception {
        // 34 is the body size: int 4, short 2, long 8, float 4, double 8, byte 1, char 1 and
        // string 6. The header is not counted, yet getData is compared with a message that
        // includes it.
        GetBytePacket packet = new GetBytePacket(4 + 2 + 8 + 4 + 8 + 1 + 1 + 6, (short) 12);
        packet.setData(7);
        packet.setData((short) 8);
        packet.setData(9L);
        packet.setData(1.5f);
        packet.setData(2.5);
        packet.setData((byte) 3);
        packet.setData('z');
        packet.setData("ab", 6);
        BaseStructure[] fields = {new StructInt("I", 7), new StructShort("S", 8), new StructLong("L", 9L),
            new StructFloat("F", 1.5f), new StructDouble("D", 2.5), new StructByte("B", (byte) 3),
            new StructChar("C", 'z'), new StructString("T", 6, "ab")};
        assertArrayEquals(new StructValueSetter(fields).getByteArr((short) 12), packet.getData());

        // The packet's own compression and compressing given bytes through an empty GetBytePacket
        // must both decompress to the same message.
        assertArrayEquals(packet.getData(), decompressed(packet.getCompressData()));
        assertArrayEquals(packet.getData(), decompressed(new GetBytePacket().getCompressData(packet.getData())));
    }

    @Test
    void comprMsgPktCompressesOnlyWhenThatShrinksTheMessage() throws Exception {
        // A 200 byte field holding only "a" is almost all padding, so it shrinks when compressed.
        byte[] compressible = new StructValueSetter(new BaseStructure[]{new StructString("T", 200, "a")}).getByteArr((short) 5);
        byte[] packet = new ComprMsgPkt().getBytes(compressible);
        assertTrue(packet.length < compressible.length);
        assertArrayEquals(compressible, decompressed(packet));

        // Random(1) gives the same bytes every run, and these do not shrink. Both header lengths
        // are then 100 and the body is the input unchanged.
        byte[] incompressible = new byte[100];
        new Random(1).nextBytes(incompressible);
        packet = new ComprMsgPkt().getBytes(incompressible);
        assertEquals(100, TypeConverter.byteToShort(packet[0], packet[1]));
        assertEquals(100, TypeConverter.byteToShort(packet[2], packet[3]));
        assertArrayEquals(incompressible, Arrays.copyOfRange(packet, 4, packet.length));
    }

    @Test
    void extractPacketCollectsChunksInOrder() throws Exception {
        // ExtractPacket(5) collects 5 bytes. Each ePacket(buffer, offset, count) call appends
        // count bytes starting at offset, giving 1, 2 and then 3, 4, 5, without the 9s.
        ExtractPacket extract = new ExtractPacket(5);
        extract.ePacket(new byte[]{9, 1, 2}, 1, 2);
        extract.ePacket(new byte[]{3, 4, 5, 9}, 0, 3);
        assertArrayEquals(new byte[]{1, 2, 3, 4, 5}, extract.getExtractData());
    }
}
