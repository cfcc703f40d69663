/*
 * Declares a callback pair that decides, from Gson field attributes or from a class, what to skip.
 */
package com.alsanix.igaw.custom;

import com.google.gson.FieldAttributes;

public abstract interface ExclusionStrategy
{
  public abstract boolean shouldSkipField(FieldAttributes paramFieldAttributes);
  
  public abstract boolean shouldSkipClass(Class<?> paramClass);
}
