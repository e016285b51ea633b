/*
 * Runs the native leaf engine from a config file on a background thread, next to a loopback TCP
 * server whose address it exports in SOCKET_PROTECT_SERVER. A connection to that server sends a
 * 4-byte file descriptor, which is handed to VpnService.protect so that socket's traffic bypasses
 * the VPN, and gets a 4-byte status back. start first tears down any earlier server before binding
 * again, and shutdown stops leaf, closes the server and deletes the config file. The caller and
 * the server thread share isRunning and protectServer.
 */
package steins.matrix.blatt

import android.net.VpnService
import android.system.Os
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.nio.ByteBuffer
import kotlin.concurrent.thread

class TunnelInstance(private val myVpnService: VpnService) {

    private var leafThread: Thread? = null
    /**
     * The port is fixed, so if it is already bound, the server thread prints the error and ends
     * while leaf still starts.
     */
    private val protectServerPort = 1085
    private var configFile: File? = null
    private var protectServer: ServerSocket? = null
    private var isRunning = false
    private var protectThread: Thread? = null


    init {
        System.loadLibrary("blatt")
    }

    private external fun runLeaf(configPath: String)

    private external fun stopLeaf()

    private external fun isLeafRunning()

    fun start(configFile: File) {
        // Closes the previous server so the port can be bound again; this does not call stopLeaf.
        quickCleanup()
        this.configFile = configFile
        // Set before the leaf thread is created, so the variable is already in the process
        // environment when runLeaf runs.
        Os.setenv("SOCKET_PROTECT_SERVER", "127.0.0.1:${protectServerPort}", true)
        isRunning = true
        protectThread = thread {
            // This thread's own server: after a restart the field holds the newer one
            var server: ServerSocket? = null
            try {
                // Bound to the loopback address only, so only processes on this device can
                // connect.
                server = ServerSocket(protectServerPort, 50, InetAddress.getLoopbackAddress())
                protectServer = server

                // Closing the server from cleanupSocket makes accept throw; the catch below then
                // breaks out, printing only while isRunning is still true.
                while (isRunning && server.isClosed == false) {
                    try {
                        val socket = server.accept() ?: break
                        thread { // 为每个连接创建新线程处理
                            try {
                                // request: 4-byte fd, reply: 4-byte status (0 = handled, 1 = bad request)
                                val buf = ByteBuffer.allocate(4)
                                buf.clear()
                                // A single read must return all four bytes; a shorter read or end
                                // of stream gets status 1.
                                if (socket.getInputStream().read(buf.array()) == 4) {
                                    // Read big-endian from offset 0, so bytes 00 00 00 2A give fd
                                    // 42.
                                    val fd: Int = buf.getInt()
                                    // A failed protect is only printed, and the reply is still 0.
                                    if (!myVpnService.protect(fd)) {
                                        println("protect failed")
                                    }
                                    buf.clear()
                                    buf.putInt(0)
                                } else {
                                    buf.clear()
                                    buf.putInt(1)
                                }
                                socket.getOutputStream().write(buf.array())
                            } catch (e: Exception) {
                                e.printStackTrace()
                            } finally {
                                try {
                                    socket.close()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        }
                    } catch (e: Exception) {
                        if (isRunning) e.printStackTrace()
                        break
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                if (protectServer === server) cleanupSocket()
            }
        }

        leafThread = thread {
            try {
                runLeaf(configFile.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun quickCleanup() {
        isRunning = false
        cleanupSocket()
        protectThread = null
        leafThread = null
    }

    private fun cleanupSocket() {
        try {
            if (protectServer?.isClosed == false) {
                protectServer?.close()
            }
            protectServer = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun shutdown() {
        try {
            isRunning = false
            // stopLeaf runs on a daemon thread so shutdown returns without waiting for it.
            // isRunning is cleared first so that closing the server below isn't printed as an
            // error.
            thread(isDaemon = true) {
                try {
                    stopLeaf()
                    Thread.sleep(500)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            cleanupSocket()
            configFile?.let { file ->
                try {
                    file.delete()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            configFile = null
            protectThread = null
            leafThread = null
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
