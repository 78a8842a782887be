/*
 * Holds a parsed API reply of meta and typed data; getBuilder gives Jackson the full
 * Response<dataType> type so that data binds to that class.
 */
package com.pridarix.up.datamodel;

import com.fasterxml.jackson.databind.JavaType;
import com.pridarix.framework.orm.Builder;
import com.pridarix.up.jbasynctask.UpApiRequest;

public class Response<T> {
	public Meta meta;
	public T data;
	
	public static <T> Builder<Response<T>> getBuilder(Class<T> dataType) {
        JavaType type = Builder.mapper.getTypeFactory().constructParametricType(Response.class, dataType);
        return new Builder<Response<T>>(type);
    }
	
	/**
	 * A reply is valid only when meta is present and its code passes UpApiRequest.isSuccess;
	 * isSuccess and isError both reuse this test.
	 */
	public boolean isValid() {
		return meta != null && 
				(UpApiRequest.isSuccess(meta.code));
	}
	
	public boolean isSuccess() {
		return isValid();
	}
	
	public boolean isError() {
		return !isValid();
	}
	
	public boolean isNull() {
		return (data == null);
	}
	
}
