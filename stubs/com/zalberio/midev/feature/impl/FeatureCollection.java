// Stand-in for the host framework: a list of features.
package com.zalberio.midev.feature.impl;

import com.zalberio.midev.feature.IFeature;
import com.zalberio.midev.feature.IFeatureCollection;

import java.util.ArrayList;

public final class FeatureCollection extends ArrayList<IFeature> implements IFeatureCollection {
}
