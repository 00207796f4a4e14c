package kd.mmc.phm.formplugin.bizmodel;

import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 特征值计算模型编辑插件
 */
public class EigenCalModelEdit extends AbstractFormPlugin {
}
