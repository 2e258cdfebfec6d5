/*
 * Holds one page of a paged query. The page number (counted from zero), the page size and the
 * total record count are fixed by the constructor. The page's data is supplied afterwards through
 * setData and stays null until then.
 */
package com.vellelia.cms2.basetools.data;

/**
 * 分页查询的结果: 页号(从0计数), 页大小, 总记录数, 以及本页的数据
 */
public class PagingSearchResult<T>
{
	private int pageNo;

	private int pageSize;

	private int totalRecords;

	private T data;

	public PagingSearchResult(int pageNo, int pageSize, int totalRecords)
	{
		this.pageNo = pageNo;
		this.pageSize = pageSize;
		this.totalRecords = totalRecords;
	}

	public int getPageNo()
	{
		return pageNo;
	}

	public int getPageSize()
	{
		return pageSize;
	}

	public int getTotalRecords()
	{
		return totalRecords;
	}

	public T getData()
	{
		return data;
	}

	public void setData(T data)
	{
		this.data = data;
	}
}
