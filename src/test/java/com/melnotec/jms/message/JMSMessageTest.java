/*
 * Checks the conversion rules of the message classes without a broker: properties, map entries,
 * bytes read and write modes, and stream reads. Booleans convert to strings but not to numbers,
 * which throws MessageFormatException. Strings convert to numbers by parsing, so non-numeric text
 * throws NumberFormatException.
 */
package com.melnotec.jms.message;

import static org.junit.Assert.*;

import java.util.ArrayList;

import javax.jms.MessageFormatException;
import javax.jms.MessageNotReadableException;
import javax.jms.MessageNotWriteableException;

import org.junit.Test;

public class JMSMessageTest {

	@Test
	public void propertyConversions() throws Exception {
		JMSMessage m = new JMSMessage();
		m.setBooleanProperty("b", true);
		m.setStringProperty("s", "12");
		m.setStringProperty("bad", "abc");
		assertEquals(12L, m.getLongProperty("s"));
		assertEquals("true", m.getStringProperty("b"));
		try { m.getIntProperty("b"); fail(); } catch (MessageFormatException e) { }
		try { m.getIntProperty("bad"); fail(); } catch (NumberFormatException e) { }
		// A missing property reads as null, and parsing null as a number throws
		// NumberFormatException.
		try { m.getIntProperty("missing"); fail(); } catch (NumberFormatException e) { }
		// A list is not an allowed property type, so it is refused.
		try { m.setObjectProperty("o", new ArrayList()); fail(); } catch (MessageFormatException e) { }
		m.clearProperties();
		assertFalse(m.propertyExists("s"));
	}

	@Test
	public void mapConversions() throws Exception {
		JMSMapMessage m = new JMSMapMessage();
		m.setInt("i", 5);
		m.setBoolean("b", true);
		m.setString("x", "x");
		assertEquals("5", m.getString("i"));
		assertEquals(5L, m.getLong("i"));
		try { m.getInt("b"); fail(); } catch (MessageFormatException e) { }
		try { m.getDouble("x"); fail(); } catch (NumberFormatException e) { }
		// Reading bytes from an int entry is refused.
		try { m.getBytes("i"); fail(); } catch (MessageFormatException e) { }
	}

	@Test
	public void bytesReadAndWriteModes() throws Exception {
		JMSBytesMessage m = new JMSBytesMessage();
		m.writeInt(7);
		m.writeUTF("u");
		// A new message is write-only; reset switches it to reading from the start, and writes
		// then fail until clearBody.
		try { m.readInt(); fail(); } catch (MessageNotReadableException e) { }
		m.reset();
		assertEquals(7, m.readInt());
		assertEquals("u", m.readUTF());
		try { m.writeInt(1); fail(); } catch (MessageNotWriteableException e) { }
		m.clearBody();
		m.writeInt(1);
	}

	@Test
	public void streamConversions() throws Exception {
		JMSStreamMessage m = new JMSStreamMessage();
		m.writeString("7");
		m.writeBoolean(true);
		m.writeString("abc");
		m.reset();
		assertEquals(7L, m.readLong());
		// The failed readInt on the boolean does not consume it, so readBoolean still returns
		// true; the following readInt hits "abc" and fails parsing.
		try { m.readInt(); fail(); } catch (MessageFormatException e) { }
		assertTrue(m.readBoolean());
		try { m.readInt(); fail(); } catch (NumberFormatException e) { }
	}
}
