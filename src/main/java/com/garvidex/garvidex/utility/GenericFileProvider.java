/*
 * A FileProvider subclass that adds no members or overrides.
 */
package com.garvidex.garvidex.utility;

import androidx.core.content.FileProvider;

public class GenericFileProvider extends FileProvider
{

}
