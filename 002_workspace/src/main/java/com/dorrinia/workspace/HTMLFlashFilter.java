/*
 * Rewrites Flash embeds in a DOM fragment so they render with a transparent window mode. filterDom
 * finds every embed element anywhere in the fragment and forces its wmode and type attributes. It
 * then finds every object element, marks those with a data attribute as Flash, and makes sure each
 * carries a wmode param. All attribute writes go through setOrUpdateAttribute, and the three XPath
 * expressions are compiled once per instance.
 */
package com.dorrinia.workspace;

import com.dorrinia.workspace.logs.LogService;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.owasp.validator.html.DomFilter;
import org.w3c.dom.Attr;
import org.w3c.dom.DocumentFragment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class HTMLFlashFilter implements DomFilter
{
	private static final String WMODE = "transparent";
	private static final String FLASH_TYPE = "application/x-shockwave-flash";

	private XPathExpression embedElemXpathExpr;
	private XPathExpression objectElemXpathExpr;
	private XPathExpression paramElemXpathExpr;

	/**
	 * A compile failure is rethrown unchecked, so an instance never exists without all three
	 * expressions.
	 */
	public HTMLFlashFilter()
	{
		XPathFactory xpathFactory = XPathFactory.newInstance();
		XPath xpath = xpathFactory.newXPath();

		try
		{
			embedElemXpathExpr = xpath.compile("//embed");
			objectElemXpathExpr = xpath.compile("//object");
			// Relative path: it matches only param elements that are direct children of the object
			// it is evaluated against.
			paramElemXpathExpr = xpath.compile("param[@name=\"wmode\"]");
		}
		catch (XPathExpressionException e)
		{
			throw new RuntimeException("Couldn't initialize AntiSamy filter.", e);
		}
	}

	public DocumentFragment filterDom(DocumentFragment documentFragment)
	{
		try
		{
			NodeList	nodes = (NodeList)embedElemXpathExpr.evaluate(documentFragment, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Element embedElement = (Element)nodes.item(i);
				setOrUpdateAttribute(embedElement, "wmode", WMODE);
				setOrUpdateAttribute(embedElement, "type", FLASH_TYPE);
			}

			nodes = (NodeList)objectElemXpathExpr.evaluate(documentFragment, XPathConstants.NODESET);

			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Element objectElement = (Element)nodes.item(i);
				if (objectElement.hasAttribute("data")) setOrUpdateAttribute(objectElement, "type", FLASH_TYPE);

				parseObjectParamElemets(objectElement);
			}
		}
		catch (XPathExpressionException e)
		{
			// An XPath failure is logged and the fragment is still returned, possibly with only
			// part of the edits applied.
			LogService.mainLogger().error("AntiSamy filter error", e);
		}

		return documentFragment;
	}

	private void parseObjectParamElemets(Element objectElement) throws XPathExpressionException
	{
		NodeList nodes = (NodeList)paramElemXpathExpr.evaluate(objectElement, XPathConstants.NODESET);
		if (nodes.getLength() == 0)
		{
			Element newParamElement = objectElement.getOwnerDocument().createElement("param");
			setOrUpdateAttribute(newParamElement, "name", "wmode");
			setOrUpdateAttribute(newParamElement, "value", WMODE);
			// Inserted as the first child; for an object with no children getFirstChild is null,
			// and insertBefore then appends.
			objectElement.insertBefore(newParamElement, objectElement.getFirstChild());
		}
		else
		{
			for (int i = 0; i < nodes.getLength(); ++i)
			{
				Element paramElement = (Element)nodes.item(i);
				setOrUpdateAttribute(paramElement, "value", WMODE);
			}
		}
	}

	private void setOrUpdateAttribute(Element element, String attributeName, String attributeValue) throws XPathExpressionException
	{
		// An existing attribute node is updated in place; otherwise setAttribute creates it.
		Attr attr = element.getAttributeNode(attributeName);
		if (attr == null)
			element.setAttribute(attributeName, attributeValue);
		else
			attr.setValue(attributeValue);
	}
}
