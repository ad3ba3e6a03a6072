// Stand-in for JACOB's ActiveXComponent: an application, or an object of it, of the Office stand-in.
package com.jacob.activeX;

import com.jacob.com.Dispatch;
import com.jacob.com.Variant;

public class ActiveXComponent extends Dispatch
{
  /**
   * Starts a new instance of the application that the ProgID names (Word.Application,
   * Excel.Application or PowerPoint.Application, case ignored).
   */
  public ActiveXComponent(String progId)
  {
    super(progId);
  }

  public ActiveXComponent(Dispatch dispatch)
  {
    super(dispatch);
  }

  /**
   * An instance started earlier in this process and not quit, or null.
   */
  public static ActiveXComponent connectToActiveInstance(String progId)
  {
    Dispatch application = activeInstance(progId);
    return application == null ? null : new ActiveXComponent(application);
  }

  public static ActiveXComponent createNewInstance(String progId)
  {
    return new ActiveXComponent(progId);
  }

  public Variant getProperty(String name)
  {
    return get(name);
  }

  public ActiveXComponent getPropertyAsComponent(String name)
  {
    return new ActiveXComponent(get(name).toDispatch());
  }

  public String getPropertyAsString(String name)
  {
    return get(name).getString();
  }

  public int getPropertyAsInt(String name)
  {
    return get(name).getInt();
  }

  public boolean getPropertyAsBoolean(String name)
  {
    return get(name).getBoolean();
  }

  public void setProperty(String name, Variant value)
  {
    put(name, value);
  }

  public void setProperty(String name, boolean value)
  {
    put(name, new Variant(value));
  }

  public void setProperty(String name, String value)
  {
    put(name, new Variant(value));
  }

  public Variant invoke(String name, Variant... args)
  {
    return call(name, args);
  }

  public Variant invoke(String name, int arg)
  {
    return call(name, new Variant(arg));
  }

  public ActiveXComponent invokeGetComponent(String name, Variant... args)
  {
    return new ActiveXComponent(call(name, args).toDispatch());
  }
}
