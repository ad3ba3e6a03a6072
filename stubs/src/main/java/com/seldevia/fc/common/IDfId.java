// Stand-in for the repository client's object id type.
package com.seldevia.fc.common;

public interface IDfId
{
  String getId();
}
