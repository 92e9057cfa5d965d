/*
 * Finds an IPv4 address of the device by walking its network interfaces on a worker thread and
 * waiting for the result. getIP submits a new instance to a cached thread pool and blocks on the
 * Future. It substitutes a fixed fallback address when nothing was found or when the found address
 * starts with the prefix it tests. call does the walk and keeps the last non-loopback IPv4 address
 * it sees.
 */
package com.iflytek.drippaysdk.utils;

import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class GetLocalHostIP implements Callable<String> {
    /**
     * Private, so instances are made only by getIP.
     */
    private GetLocalHostIP() {
    }

    public static String getIP() {
        // 创建线程池
        ExecutorService pool = Executors.newCachedThreadPool();
        // 创建实现了Callable接口的线程对象
        GetLocalHostIP getip = new GetLocalHostIP();
        // 将此对象投入到线程池中以启动该线程
        Future result = pool.submit(getip);
        String ip=null;
        try {
            // Blocks the calling thread until call finishes. An interruption, or an exception
            // thrown by call, leaves ip null, which leads to the fallback.
            ip=(String)result.get();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        // The null check comes first, so startsWith is never called on null.
        if(null==ip||ip.startsWith("192.168")){
            ip="10.142.92.242";
        }
        return ip;
    }
    @Override
    public String call() throws Exception {
        String ip =null;
        //创建集合 存放 IPAddress
        Vector<InetAddress> localIP =new Vector<InetAddress>();
        try {
            //获取所有的 网卡
            Enumeration<NetworkInterface> enumeration=NetworkInterface.getNetworkInterfaces();
            //遍历 网卡获取本地ip地址
            while (enumeration.hasMoreElements()){
                NetworkInterface nif=enumeration.nextElement();
                System.out.println(nif.getName());
                //获取 网卡对应的 所有 ip地址
                Enumeration<InetAddress> inetAddresses=nif.getInetAddresses();
                //遍历每一个ip
                while (inetAddresses.hasMoreElements()){
                    InetAddress ia=inetAddresses.nextElement();
                    //将符合规则的添加到 集合中
                    if (ia!=null && ia instanceof Inet4Address){
                        localIP.add(ia);
                        Log.d("MainActivity","ip  "+ia.getHostAddress());
                        // Every IPv4 address is collected, but ip is overwritten on each
                        // non-loopback match. The result is therefore the last such address in
                        // enumeration order, or null when only loopback or IPv6 addresses exist.
                        if(!ia.getHostAddress().equals("127.0.0.1")) {
                            ip=ia.getHostAddress();
                        }
                    }
                }
            }
        }catch (Exception e){
            // Any failure, such as the interface lookup throwing, is printed, and whatever was
            // found so far is returned.
            e.printStackTrace();
        }

        return ip;
    }


}
