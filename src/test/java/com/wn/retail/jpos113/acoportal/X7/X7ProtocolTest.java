/*
 * Checks that BaseMessage.createMessage picks the message class from a frame's first byte, and
 * that item and image messages split their leading four-byte id from the rest of the payload.
 * frame() builds each input frame as an id byte, a four-byte length and the payload.
 */
package com.wn.retail.jpos113.acoportal.X7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.wn.retail.jpos113.acoportal.X7.message.*;

public class X7ProtocolTest {

  /** frame: id, big-endian payload length, payload */
  static byte[] frame(char id, int... payload) {
    byte[] f = new byte[5 + payload.length];
    f[0] = (byte) id;
    // Frames here carry at most 255 payload bytes, so only the length's low byte is written and
    // bytes 1-3 stay zero.
    f[4] = (byte) payload.length;
    for (int i = 0; i < payload.length; i++)
      f[5 + i] = (byte) payload[i];
    return f;
  }

  @Test
  public void createMessageChoosesTheKindByTheFirstByte() {
    String ids = "AKCFHXDPILTVOBSUE";
    Class<?>[] kinds = { AcknowledgeMessage.class, CheckConnectMessage.class, ConnectedMessage.class,
        FaultEventMessage.class, HealthMessage.class, HealthExMessage.class, IdentificationMessage.class,
        ImageDataMessage.class, ItemEventMessage.class, ItemLocationMessage.class, ItemTrackingMessage.class,
        ItemVolumeMessage.class, LabelChoiceMessage.class, LabelDataMessage.class, StatisticsMessage.class,
        UpdateItemEventMessage.class, BaseMessage.class };
    for (int i = 0; i < ids.length(); i++) {
      // Each frame carries twelve zero payload bytes, and the last id, E, is expected to give a
      // plain BaseMessage.
      byte[] f = frame(ids.charAt(i), new int[12]);
      assertEquals(kinds[i], BaseMessage.createMessage(f, 0, f.length).getClass());
    }
  }

  @Test
  public void itemAndImageFramesSplitIdsFromTheBody() {
    // The frame is 5 + 10 = 15 bytes; the id bytes ff ff ff fe read as a signed int give -2, and
    // the expected flag 8 is the byte after 'F' in the body.
    BaseMessage item = BaseMessage.createMessage(frame('I', 0xff, 0xff, 0xff, 0xfe, 'B', 1, 'P', 1, 'F', 8), 0, 15);
    assertEquals(-2, item.getItemID());
    assertEquals(8, item.getItemFlag());
    assertArrayEquals(new byte[] { 'B', 1, 'P', 1, 'F', 8 }, item.getMessage());

    // The id bytes 0, 1, 0, 2 form 0x00010002 = 65538; the three remaining bytes are the message,
    // with 0xee kept as a byte.
    BaseMessage image = BaseMessage.createMessage(frame('P', 0, 1, 0, 2, 3, 4, 0xee), 0, 12);
    assertEquals(65538, image.getImageID());
    assertArrayEquals(new byte[] { 3, 4, (byte) 0xee }, image.getMessage());
  }
}
