package ui;

/**
 * 所有结点必须使用的接口
 *
 */
public interface Node {
	
	/**
	 * 获取父节点
	 * @return 父节点
	 */
	public Node getParent();
	
	/**
	 * 结点归并分类
	 */
	public void accept(Form f);
	
	/**
	 * 重置结点
	 */
	public void reset();
	
}
