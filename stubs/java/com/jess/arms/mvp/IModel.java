// Stand-in for MVPArms' IModel: marker of the model layer.
package com.jess.arms.mvp;

public interface IModel {
}
