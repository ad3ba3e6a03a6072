// Stand-in for the repository client's type of the matchers of XML application rules.
package com.seldevia.xml.common;

public interface IDfRulesMatcher
{
}
