package com.garvidex.garvidex.utility;

import java.util.Comparator;

/**
 * A stateless singleton that compares RuleSortUtils.RuleItem elements; any other element type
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
    // The ordering comes entirely from RuleSortUtils.access$13100.
    return RuleSortUtils.access$13100((RuleSortUtils.RuleItem) o1, (RuleSortUtils.RuleItem) o2);
  }
}
