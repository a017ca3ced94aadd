// Stand-in for the FileLogger library (com.bosphere.filelogger), which the registry does not serve: the
// sink that FL hands each line to.
package com.bosphere.filelogger;

public interface Loggable {
    void v(String tag, String log);

    void d(String tag, String log);

    void i(String tag, String log);

    void w(String tag, String log);

    void e(String tag, String log);

    void e(String tag, String log, Throwable tr);
}
