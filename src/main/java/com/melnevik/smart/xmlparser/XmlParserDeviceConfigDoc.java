/*
 * Reads the catalogue in one SAX pass with an anonymous handler. A device start tag copies its
 * attributes and clears the action list, each action end tag adds its trimmed text, and the device
 * end tag builds one DeviceAttr and appends it. Any failure other than an IOException is wrapped
 * in one, so callers handle a single exception type.
 */
package com.melnevik.smart.xmlparser;

import com.melnevik.smart.data.DeviceAttr;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * Reads the device-type catalogue (assets/config/iwtdev.xml) into DeviceAttr objects, one per
 * device element, in file order:
 *
 * <devices>
 *   <device company="GS" type="1" subtype="0" layout="0" baud="0" protocol="0" node="0"
 *           iface1="0" iface2="0" name="Door Sensor" subname="WDS07" pic="door.png" priv=""
 *           rx="0" tx="0" hastimeout="0">
 *     <action>Close=0</action>
 *     <action>Open=1</action>
 *   </device>
 * </devices>
 *
 * The attributes are the DeviceAttr constructor's arguments; a missing number is 0, a missing
 * text "". Each action is "Name=decimal command".
 */
public class XmlParserDeviceConfigDoc {

	public List<DeviceAttr> parserDeviceConfigDoc(InputStream in) throws IOException {
		// Final so the anonymous handler can fill it; it is returned after the parse in file
		// order.
		final List<DeviceAttr> list = new ArrayList<DeviceAttr>();
		DefaultHandler handler = new DefaultHandler() {
			// Null between devices, so a device end tag with no start tag before it adds nothing.
			Attributes device;
			// Reused for every device and cleared on each device start; toArray gives each
			// DeviceAttr its own array.
			List<String> actions = new ArrayList<String>();
			StringBuilder text = new StringBuilder();

			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				text.setLength(0);
				if (qName.equals("device")) {
					// 属性在回调之后不再有效，先复制
					device = new AttributesImpl(attributes);
					actions.clear();
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				text.append(ch, start, length);
			}

			@Override
			public void endElement(String uri, String localName, String qName) {
				if (qName.equals("action")) {
					// Actions that come before any device are dropped when the next device start
					// clears the list.
					actions.add(text.toString().trim());
				} else if (qName.equals("device") && device != null) {
					// The constructor takes its arguments by position, so the order of the
					// attributes here must match its parameter order.
					list.add(new DeviceAttr(str(device, "company"), num(device, "type"),
							num(device, "subtype"), num(device, "layout"), num(device, "baud"),
							num(device, "protocol"), num(device, "node"), num(device, "iface1"),
							num(device, "iface2"), str(device, "name"), str(device, "subname"),
							str(device, "pic"), str(device, "priv"), num(device, "rx"),
							num(device, "tx"), num(device, "hastimeout"),
							actions.toArray(new String[actions.size()])));
					device = null;
				}
				text.setLength(0);
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} catch (IOException e) {
			// IOException passes through unchanged; parser, configuration and
			// NumberFormatException failures raised inside the handler become an IOException with
			// the cause kept.
			throw e;
		} catch (Exception e) {
			throw new IOException("bad device catalogue", e);
		}
		return list;
	}

	private static String str(Attributes a, String name) {
		String v = a.getValue(name);
		return v == null ? "" : v;
	}

	private static int num(Attributes a, String name) {
		String v = a.getValue(name);
		// Example: type="3" gives 3, and an absent or empty attribute gives 0; other non-numeric
		// text throws, which the parse turns into an IOException.
		return (v == null || v.length() == 0) ? 0 : Integer.parseInt(v.trim());
	}
}
