// Stand-in for the HTML5+ runtime's feature manager, which the runtime hands to each feature.
package io.dcloud.common.DHInterface;

public class AbsMgr {
}
