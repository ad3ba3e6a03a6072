// Stand-in for the repository client's XML application rule type.
package com.seldevia.xml.common;

public interface IDfMapRule
{
}
