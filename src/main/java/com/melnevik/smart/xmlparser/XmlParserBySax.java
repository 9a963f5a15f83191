/*
 * Each public method builds a fresh handler, runs one SAX parse with it and returns what the
 * handler collected. TextHandler gathers the text of the current element and passes each tag name
 * with that text to onStart and onEnd. DeviceHandler and FamilyHandler open a record on its start
 * tag, route child text to the setter named after the element, and append the record on its end
 * tag. Records are matched by element name alone, at any depth.
 */
package com.melnevik.smart.xmlparser;

import android.util.Log;

import com.melnevik.smart.data.DeviceNode;
import com.melnevik.smart.data.FamilyMemberNode;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

/**
 * SAX parser of the XML the relay server (client library) hands to the app. Each record is one
 * element whose child elements are named after the setters of the data class; the text of a
 * child goes to that setter. Unknown elements are ignored, a missing one leaves the field null.
 *
 * Host list (parseDeviceList, onDeviceListGeted), root DeviceList, one Device per host:
 * <DeviceList>
 *   <Device>
 *     <GUID>host id</GUID>                 (required)
 *     <DeviceName>name</DeviceName>         (required)
 *     <Online>1</Online>                    (required: "0" offline, anything else online)
 *     <Mobile>..</Mobile> <MaxSpeed>..</MaxSpeed> <SafeAreaEnableFlag>0</SafeAreaEnableFlag>
 *     <SafeArea1>..</SafeArea1> ... <SafeArea6>..</SafeArea6>
 *     <Longitude>..</Longitude> <Latitude>..</Latitude> <OffLineTime>..</OffLineTime>
 *     <EncoderNumber>..</EncoderNumber> <DeviceType>..</DeviceType>   (all optional)
 *   </Device>
 * </DeviceList>
 * An empty list is <DeviceList/>.
 *
 * One host (parseOneDeviceXml, the answer of a successful bind): one Device element as above,
 * as the root (a DeviceList around it also works; the first Device is taken).
 *
 * Family members of one host (parseFamilyList, onUserList), root UserList, one User per member:
 * <UserList>
 *   <User>
 *     <GroupName>host GUID</GroupName>       (the same in every User: the list's key)
 *     <UserName>account</UserName>           (the member's login user id)
 *     <Cellphone>account</Cellphone>         (also the login user id: the screens compare it)
 *     <IsAdmin>1</IsAdmin>                   ("1" admin, "0" not)
 *     <Relation>text</Relation>
 *   </User>
 * </UserList>
 * Text is UTF-8 and escaped as XML (&amp; &lt; ...).
 */
public class XmlParserBySax {

	private void log(String str) {
		Log.i("XmlParserBySax", str);
	}

	/**
	 * Never null: on a parse error the hosts read so far are returned.
	 */
	public List<DeviceNode> parseDeviceList(String xml) {
		// The handler is created outside the try so the records read before a failure can still be
		// returned.
		DeviceHandler handler = new DeviceHandler();
		try {
			parse(new InputSource(new StringReader(xml)), handler);
		} catch (Exception e) {
			log("parseDeviceList failed: " + e);
		}
		// May be empty, and after an error it holds only the hosts completed before the failure.
		return handler.list;
	}

	/**
	 * The first Device element, or null when there is none or the XML does not parse.
	 */
	public DeviceNode parseOneDeviceXml(InputStream in) {
		DeviceHandler handler = new DeviceHandler();
		try {
			parse(new InputSource(in), handler);
		} catch (Exception e) {
			log("parseOneDeviceXml failed: " + e);
			return null;
		}
		// Later Device elements are parsed too, but only the first is returned.
		return handler.list.isEmpty() ? null : handler.list.get(0);
	}

	/**
	 * Never null: on a parse error the members read so far are returned.
	 */
	public List<FamilyMemberNode> parseFamilyList(InputStream in) {
		// Created outside the try for the same reason as in parseDeviceList: a failed parse still
		// returns the members completed so far.
		FamilyHandler handler = new FamilyHandler();
		try {
			parse(new InputSource(in), handler);
		} catch (Exception e) {
			log("parseFamilyList failed: " + e);
		}
		return handler.list;
	}

	private void parse(InputSource source, DefaultHandler handler) throws Exception {
		// A new factory and parser are built on every call, so no parser state carries over
		// between calls.
		SAXParserFactory.newInstance().newSAXParser().parse(source, handler);
	}

	/**
	 * Collects the text of the current element.
	 */
	private static abstract class TextHandler extends DefaultHandler {
		/**
		 * Holds only the text since the last tag. For a leaf element this is its whole value, even
		 * when characters() delivers it in several pieces.
		 */
		StringBuilder text = new StringBuilder();

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Clearing on every start drops the whitespace between tags before a child's text
			// begins.
			text.setLength(0);
			onStart(qName);
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			text.append(ch, start, length);
		}

		@Override
		public void endElement(String uri, String localName, String qName) {
			onEnd(qName, text.toString());
			// Clearing after each end keeps text that follows a closed child out of the value its
			// parent receives.
			text.setLength(0);
		}

		abstract void onStart(String name);

		abstract void onEnd(String name, String value);
	}

	private static class DeviceHandler extends TextHandler {
		List<DeviceNode> list = new ArrayList<DeviceNode>();
		DeviceNode node;

		@Override
		void onStart(String name) {
			// Each Device start begins a fresh node and replaces any node still open.
			if (name.equals("Device")) {
				node = new DeviceNode();
			}
		}

		@Override
		void onEnd(String name, String value) {
			// The null check skips a closing Device tag that has no opening tag before it.
			if (name.equals("Device")) {
				if (node != null) {
					list.add(node);
				}
				node = null;
				return;
			}
			// Elements outside a Device are ignored.
			if (node == null) {
				return;
			}
			// 元素名对应 DeviceNode 的 setter
			switch (name) {
			// The raw text goes to the setter untrimmed; an empty element gives "".
			case "GUID": node.setGUID(value); break;
			case "DeviceName": node.setDeviceName(value); break;
			case "Mobile": node.setMobile(value); break;
			case "Online": node.setOnline(value); break;
			case "MaxSpeed": node.setMaxSpeed(value); break;
			case "SafeAreaEnableFlag": node.setSafeAreaEnableFlag(value); break;
			case "SafeArea1": node.setSafeArea1(value); break;
			case "SafeArea2": node.setSafeArea2(value); break;
			case "SafeArea3": node.setSafeArea3(value); break;
			case "SafeArea4": node.setSafeArea4(value); break;
			case "SafeArea5": node.setSafeArea5(value); break;
			case "SafeArea6": node.setSafeArea6(value); break;
			case "Longitude": node.setLongitude(value); break;
			case "Latitude": node.setLatitude(value); break;
			case "OffLineTime": node.setOffLineTime(value); break;
			case "EncoderNumber": node.setEncoderNumber(value); break;
			case "DeviceType": node.setDeviceType(value); break;
			// Unknown names leave the node unchanged, so the matching field keeps its default.
			default: break;
			}
		}
	}

	/**
	 * Same scheme as DeviceHandler, keyed on User elements.
	 */
	private static class FamilyHandler extends TextHandler {
		List<FamilyMemberNode> list = new ArrayList<FamilyMemberNode>();
		FamilyMemberNode member;

		@Override
		void onStart(String name) {
			if (name.equals("User")) {
				member = new FamilyMemberNode();
			}
		}

		@Override
		void onEnd(String name, String value) {
			// A closing User tag with no open member adds nothing.
			if (name.equals("User")) {
				if (member != null) {
					list.add(member);
				}
				member = null;
				return;
			}
			// Children outside a User element are ignored.
			if (member == null) {
				return;
			}
			// 元素名对应 FamilyMemberNode 的 setter
			switch (name) {
			// As with devices, the text is passed untrimmed; a name not listed here leaves its
			// field unchanged.
			case "GroupName": member.setGroupName(value); break;
			case "UserName": member.setUserName(value); break;
			case "Cellphone": member.setCellphone(value); break;
			case "IsAdmin": member.setIsAdmin(value); break;
			case "Relation": member.setRelation(value); break;
			default: break;
			}
		}
	}
}
