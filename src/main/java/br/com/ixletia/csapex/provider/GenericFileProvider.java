/*
 * Subclasses the support FileProvider unchanged, so a separate provider class exists.
 */
package br.com.ixletia.csapex.provider;

import android.support.v4.content.FileProvider;

public class GenericFileProvider extends FileProvider{
}
