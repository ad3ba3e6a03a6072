// Stand-in for the repository client's document object type.
package com.seldevia.fc.client;

public interface IDfSysObject extends IDfPersistentObject
{
}
