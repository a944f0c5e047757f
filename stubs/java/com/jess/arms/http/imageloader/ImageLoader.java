// Stand-in for MVPArms' ImageLoader: injected into the presenters, never called by this app.
package com.jess.arms.http.imageloader;

public final class ImageLoader {
}
