/*
 * Holds pending messages per client code in one shared map behind the class lock, for later
 * reading and removal.
 */
package cache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//离线客户端的数据缓存，下次心跳时发送
public class Cache {
	private static final Map<String,ArrayList<String>> DATAS=new HashMap<>();

	public static synchronized void addData(String code, String data){
		DATAS.computeIfAbsent(code, k->new ArrayList<>()).add(data);
	}

	//返回副本，没有缓存时返回null
	public static synchronized ArrayList<String> getList(String code){
		ArrayList<String> list=DATAS.get(code);
		return list==null?null:new ArrayList<>(list);
	}

	/**
	 * Removes the first equal entry only; an emptied list is dropped, so getList then returns
	 * null.
	 */
	public static synchronized void RemoveData(String code, String data){
		ArrayList<String> list=DATAS.get(code);
		if(list!=null){
			list.remove(data);
			if(list.isEmpty()){DATAS.remove(code);}
		}
	}
}
