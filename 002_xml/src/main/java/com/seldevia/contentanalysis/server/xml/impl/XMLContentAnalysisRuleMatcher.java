package com.seldevia.contentanalysis.server.xml.impl;

import com.seldevia.ucf.common.UCFRuntimeException;
import com.seldevia.xml.common.IDfAttributeEqualityTest;
import com.seldevia.xml.common.IDfElementSelectionPattern;
import com.seldevia.xml.common.IDfRulesMatcher;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Matches registered link rules against the elements of a context stack.
 *
 */
public class XMLContentAnalysisRuleMatcher implements IDfRulesMatcher
{
	/**
	 * Rules are grouped by the pattern's tag name, which may be "*". Within a group they keep
	 * registration order.
	 */
	public void registerLinkRules(IDfElementSelectionPattern pattern,
			IXMLContentAnalysisLinkRule action)
	{
		List actionsList = (LinkedList) m_postChunkingElementActions
				.get(pattern.getElement().getTagname());

		if (actionsList == null)
		{
			actionsList = new LinkedList();

			m_postChunkingElementActions.put(pattern.getElement().getTagname(),
					actionsList);
		}
		actionsList.add(new PatternAndFactory(pattern, action));
	}

	/**
	 * context.peekElement is a known element that is being processed. Choose
	 * self and ancestors of context.peekElement when finding matching rule.
	 *
	 * Search rule tag names using localName or rawName or *.
	 */
	IXMLContentAnalysisLinkRule[] getMatchingLinkRules(ContextStack context)
	{
		String rawName = context.peekElement().getRawName();
		String localName = context.peekElement().getLocalName();
		// search using localName of the element. if not matching,
		// try looking up the rule table on the raw name. Tag names in rule
		// tables can also have a asterisk, so look up using "*" as well.
		//
		String name = null;

		if (localName != null && localName.length() > 0)
		{
			name = localName;
		}
		else
		{
			name = rawName;
		}

		List actionsList = null;
		List matchingActionsList = new LinkedList();

		actionsList = (List) m_postChunkingElementActions.get(name);
		if (actionsList != null)
		{
			findAllMatching(context, actionsList, matchingActionsList);
		}
		else
		{
			// nothing registered for the local name, use rawName to lookup
			if (!name.equals(rawName))
			{
				actionsList = (LinkedList) m_postChunkingElementActions.get(rawName);
				if (actionsList != null)
				{
					findAllMatching(context, actionsList, matchingActionsList);
				}
			}
		}

		// If the map contains actions based on wildcard, find the appropriate
		// actions and add them to the list
		//
		actionsList = (List) m_postChunkingElementActions.get("*");
		if (actionsList != null)
		{
			findAllMatching(context, actionsList, matchingActionsList);
		}

		IXMLContentAnalysisLinkRule[] result = new IXMLContentAnalysisLinkRule[matchingActionsList
				.size()];
		return (IXMLContentAnalysisLinkRule[]) matchingActionsList
				.toArray(result);
	}

	/**
	 * Returns true if pattern matches context, level is 0 for self, 1 for
	 * parent of self and so on..
	 */
	boolean matches(ContextStack context, IDfElementSelectionPattern pattern,
			int level)
	{
		SAXElement element = null;

		int stackSize = context.size();

		// when the level is beyond the stack, an element carrying a
		// dctm:obj_id attribute is treated as matching; no other element matches.
		if (stackSize <= level)
		{
			// This test reads the current element, not the one at level.
			element = context.peekElement();
			if (element.getAttrs().getLength() > 0
					&& element.getAttrs().getIndex("dctm:obj_id") != -1)
			{
				return true;
			}
			return false;
		}

		element = context.peekElement(level);

		if (pattern.getElement().getNamespaceURI() != null
				&& pattern.getElement().getNamespaceURI().length() > 0
				&& !pattern.getElement().getNamespaceURI().equals(
						element.getNamespaceURI()))
		{
			return false;
		}

		// match the tagname on the local name or the raw name of the element
		if (!pattern.getElement().getTagname().equals("*")
				&& !pattern.getElement().getTagname()
						.equals(element.getLocalName())
				&& !pattern.getElement().getTagname()
						.equals(element.getRawName()))
		{
			return false;
		}

		if (pattern.getOccurrenceRule() != null
				&& pattern.getOccurrenceRule().getPosition() != element
						.getChildCount())
		{
			return false;
		}

		if (pattern.getAttrs() != null)
		{
			IDfAttributeEqualityTest attrs[] = pattern.getAttrs();
			for (int i = 0; i < attrs.length; i++)
			{
				String value = null;

				if (attrs[i].getNamespaceURI() != null
						&& attrs[i].getNamespaceURI().length() > 0)
				{
					value = element.getAttrs().getValue(
							attrs[i].getNamespaceURI(), attrs[i].getName());
				}

				// If the namespace lookup found nothing, or there is no
				// namespace, look up the value by qualified name.
				if (value == null)
				{
					value = element.getAttrs().getValue(attrs[i].getName());
				}

				if (value == null || !value.equals(attrs[i].getValue()))
				{
					return false;
				}
			}
		}

		if (pattern.getContextRule() != null)
		{
			if (pattern.getContextRule().getParent() != null)
			{
				if (!matches(context, pattern.getContextRule().getParent(),
						level + 1))
				{
					return false;
				}
			}

			if (pattern.getContextRule().getAncestor() != null)
			{
				boolean foundAncestor = false;

				// A dctm:obj_id attribute on the element being tested satisfies any ancestor
				// requirement.
				if (level + 1 <= stackSize
						&& element.getAttrs().getLength() > 0
						&& element.getAttrs().getIndex("dctm:obj_id") != -1)
				{
					foundAncestor = true;
				}
				// Ancestors are searched from the nearest outward, and the first match ends the
				// loop.
				for (int i = level + 1; i < context.size() && !foundAncestor; i++)
				{
					if (matches(context, pattern.getContextRule()
							.getAncestor(), i))
					{
						foundAncestor = true;
					}
				}

				if (!foundAncestor)
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Matches are appended in list order, so the result follows registration order.
	 */
	void findAllMatching(ContextStack context, List actionsList,
			List matchingActionsList)
	{
		for (int i = 0; i < actionsList.size(); i++)
		{
			PatternAndFactory p = (PatternAndFactory) actionsList.get(i);
			if (matches(context, p.m_pattern, 0))
			{
				matchingActionsList.add(p.m_action);
			}
		}
	}

	static class PatternAndFactory
	{

		private IDfElementSelectionPattern m_pattern;
		private IXMLContentAnalysisLinkRule m_action;

		PatternAndFactory(IDfElementSelectionPattern pattern,
				IXMLContentAnalysisLinkRule action)
		{
			m_pattern = pattern;
			m_action = action;
		}

		/**
		 * Equality compares the tag name and the identity of the action, not the whole pattern.
		 */
		public boolean equals(Object o)
		{
			if (o == null)
			{
				return false;
			}
			try
			{
				PatternAndFactory other = (PatternAndFactory) o;
				return (other.m_pattern.getElement().getTagname().equals(
						m_pattern.getElement().getTagname())) && 
						(other.m_action == m_action);
			}
			catch (ClassCastException e)
			{
				return false;
			}
		}

		/**
		 * Instances cannot be used as keys of hash-based collections, since hashCode throws.
		 */
		public int hashCode()
		{
			throw new UnsupportedOperationException();
		}
	}

	public void setTextCollector(ContentAsLinkTextCollector collector)
	{
		m_textCollector = collector;
	}

	public ContentAsLinkTextCollector getTextCollector()
	{
		return m_textCollector;
	}

	// the supression count. If the count is greater than 0, then we should
	// mute all character events.
	//
	public void startSuppress()
	{
		m_suppress++;
	}

	// the supression count. If the count is greater than 0, then we should
	// mute all character events.
	//
	public void endSuppress()
	{
		m_suppress--;
	}

	/**
	 * A negative count means endSuppress was called more often than startSuppress, and it is
	 * reported as an error.
	 */
	public boolean isSupressionActive()
	{
		if (m_suppress < 0)
		{
			String[] messageArgs = {};
			throw new UCFRuntimeException("UCF_E_INVALID_CODE_PATH", messageArgs);
		}
		return (m_suppress > 0);
	}

	private int m_suppress = 0;

	/**
	 * Maps a tag name, or "*", to a list of PatternAndFactory.
	 */
	private HashMap m_postChunkingElementActions = new HashMap();

	private ContentAsLinkTextCollector m_textCollector = null;

}
