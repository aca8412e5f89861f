package com.wn.retail.jpos113.acoportal.X7;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.wn.retail.jpos113.acoportal.X7.command.EnablePSCommand;
import com.wn.retail.jpos113.acoportal.X7.command.IdentifyItemCommand;
import com.wn.retail.jpos113.acoportal.X7.command.PlaySoundCommand;
import com.wn.retail.jpos113.acoportal.X7.command.SleepPSCommand;
import com.wn.retail.jpos113.acoportal.X7.message.*;

public class X7ProtocolTest {

  /** frame: id, big-endian payload length, payload */
  static byte[] frame(char id, int... payload) {
    byte[] f = new byte[5 + payload.length];
    f[0] = (byte) id;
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
      byte[] f = frame(ids.charAt(i), new int[12]);
      assertEquals(kinds[i], BaseMessage.createMessage(f, 0, f.length).getClass());
    }
  }

  @Test
  public void labelFrameAsTheSimulatorSendsIt() {
    // junk, then 'B', length 22, item 12234, image 34550, count 1, format 0, length 10, "]C\0Code128"
    byte[] buf = { 9, 9, 'B', 0, 0, 0, 22, 0, 0, 0x2f, (byte) 0xca, 0, 0, (byte) 0x86, (byte) 0xf6, 1, 0, 0, 10,
        93, 67, 0, 67, 111, 100, 101, 49, 50, 56, 9 };
    BaseMessage m = BaseMessage.createMessage(buf, 2, 27);
    buf[21] = 'X';
    assertEquals(LabelDataMessage.class, m.getClass());
    assertEquals('B', m.getMessageID());
    assertEquals(12234, m.getItemID());
    assertEquals(34550, m.getImageID());
    assertEquals(13, m.getLength());
    byte[] body = m.getMessage();
    assertEquals(0, body[0]);
    assertEquals(10, BaseMessage.getInt16Value(body, 1));
    assertEquals("]C\0Code128", new String(body, 3, 10));
  }

  @Test
  public void itemAndImageFramesSplitIdsFromTheBody() {
    BaseMessage item = BaseMessage.createMessage(frame('I', 0xff, 0xff, 0xff, 0xfe, 'B', 1, 'P', 1, 'F', 8), 0, 15);
    assertEquals(-2, item.getItemID());
    assertEquals(8, item.getItemFlag());
    assertArrayEquals(new byte[] { 'B', 1, 'P', 1, 'F', 8 }, item.getMessage());
    assertEquals(0, BaseMessage.createMessage(frame('U', 0, 0, 0, 7, 'P', 1), 0, 11).getItemFlag());

    BaseMessage image = BaseMessage.createMessage(frame('P', 0, 1, 0, 2, 3, 4, 0xee), 0, 12);
    assertEquals(65538, image.getImageID());
    assertArrayEquals(new byte[] { 3, 4, (byte) 0xee }, image.getMessage());
    assertEquals(0xfffe, BaseMessage.getInt16Value(new byte[] { (byte) 0xff, (byte) 0xfe }, 0));
  }

  @Test
  public void commandFrames() {
    assertArrayEquals(new byte[] { 'C', 0, 0, 0, 2, 'E', 'N' }, new EnablePSCommand().getSequence());
    SleepPSCommand sleep = new SleepPSCommand(21);
    assertArrayEquals(new byte[] { 'C', 0, 0, 0, 3, 'S', 'L', 21 }, sleep.getSequence());
    assertEquals(8, sleep.getLength());
    assertArrayEquals(new byte[] { 'C', 0, 0, 0, 4, 'P', 'S', 17, (byte) 0xff }, new PlaySoundCommand(17, 0xff).getSequence());
    // flag, format, item ID and image ID from their decimal text, then the barcode with its length
    byte[] si = new IdentifyItemCommand("12234".getBytes(), "34550".getBytes(), new byte[] { 0, 0, 0, 1 }, (byte) 'A',
        "123".getBytes()).getSequence();
    assertArrayEquals(new byte[] { 'C', 0, 0, 0, 20, 'S', 'I', 0, 0, 0, 1, 'A', 0, 0, 0x2f, (byte) 0xca, 0, 0,
        (byte) 0x86, (byte) 0xf6, 0, 3, '1', '2', '3' }, si);
  }
}
