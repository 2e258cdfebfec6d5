/*
 * A tree node for a Bootstrap tree view that is serialised to JSON, holding its label, type,
 * value, tag markers, child nodes and the relative and data-folder paths of the model it stands
 * for. Each node has an id, generated randomly if none is given. Children are added through
 * putNode, which uses that id to avoid duplicate siblings.
 */
package com.vellelia.cms2.designer.util.data;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 用于JSON序列化的Bootstrap Tree View 模型类
 */
public class BootstrapTreeViewBean {
  public static final String TAG_ACTIVED = "<i class='fa fa-star'/>";
  /**
   * Star tag carrying a count, e.g. 3 gives "<i class='fa fa-star'> 3</i>".
   */
  public static final String TAG_A_CHILD_ACTIVED(int count) {
		return "<i class='fa fa-star'> " + count + "</i>";
	}

  /**
   * Values for the type field: a path folder, a namespace, or a model leaf.
   */
  public static final String NODE_TYPE_PATH = "path";
	public static final String NODE_TYPE_NAMESPACE = "namespace";
	public static final String NODE_TYPE_MODEL = "model";
	
	private String id;
  private String text;
  private String type;
  private String value;
  /**
   * Starts empty, so a freshly built node serialises with an empty child array.
   */
  private List<BootstrapTreeViewBean> nodes = new ArrayList<>();
  private boolean selectable = true;
  private List<String> tags;
  /**
   * 相对路径
   */
  private String relativePath;
  /**
   * 存放对应的模型数据的路径
   */
  private String modelDataPath;

  /**
   * A null id is replaced by a random UUID, so every node has an id for putNode and findNodeById
   * to compare.
   */
  public BootstrapTreeViewBean(String id) {
    if (null == id) {
      id = UUID.randomUUID().toString();
    }
    this.id = id;
  }

  public String getId() {
    return id;
  }
  
  public String getText() {
    return text;
  }

  public void setText(String text) {
    this.text = text;
  }

  public List<BootstrapTreeViewBean> getNodes() {
    return nodes;
  }

  public void setNodes(List<BootstrapTreeViewBean> nodes) {
    this.nodes = nodes;
  }

	public String getRelativePath() {
		return relativePath;
	}

	public void setRelativePath(String path) {
		this.relativePath = path;
	}

	public String getModelDataPath() {
		return modelDataPath;
	}

	public void setModelDataPath(String fullPath) {
		this.modelDataPath = fullPath;
	}

	/**
	 * Adds the node unless a direct child has the same id, in which case that existing child is
	 * returned and the argument dropped. Callers should continue with the returned node, e.g.
	 * putting two nodes with id "site" keeps the first.
	 */
	public BootstrapTreeViewBean putNode(BootstrapTreeViewBean node) {
		if (null == nodes) {
			nodes = new ArrayList<>();
		}
		for (BootstrapTreeViewBean n : nodes) {
			if (n.id.equals(node.id)) {
				return n;
			}
		}
		nodes.add(node);
		return node;
	}

	/**
	 * Searches direct children only, not deeper levels; returns null when none matches.
	 */
	public BootstrapTreeViewBean findNodeById(String id) {
		for (BootstrapTreeViewBean n : nodes) {
			if (n.id.equals(id)) {
				return n;
			}
		}
		return null;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	/**
	 * Created on first access so callers can add tags directly.
	 */
	public List<String> getTags() {
		if (null == tags) {
			tags = new ArrayList<>();
		}
		return tags;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
  
  
}
