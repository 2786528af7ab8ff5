// Stand-in for the company's web service (not to be had): one group of endpoints, kept in its own
// file; WebService.GROUPS lists every group.
package server;

public interface Endpoints {

    void register(Router router, Store store);
}
