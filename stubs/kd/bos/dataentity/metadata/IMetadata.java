/*
 * Stand-in for the platform: a named metadata element.
 */
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.LocaleString;

public interface IMetadata {

    String getName();

    LocaleString getDisplayName();
}
