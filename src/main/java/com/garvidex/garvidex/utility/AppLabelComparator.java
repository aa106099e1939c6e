package com.garvidex.garvidex.utility;

import java.util.Comparator;

/**
 * A stateless singleton that compares InstalledAppLoader.AppInfo elements; any other element type
 * throws ClassCastException.
 */
public final class AppLabelComparator implements Comparator
{
  public static final AppLabelComparator INSTANCE = new AppLabelComparator();

  private AppLabelComparator()
  {
  }

  @Override
  public final int compare(final Object o1, final Object o2)
  {
    // The ordering comes entirely from InstalledAppLoader.compareByLabel.
    return InstalledAppLoader.compareByLabel((InstalledAppLoader.AppInfo) o1, (InstalledAppLoader.AppInfo) o2);
  }
}
