package com.privonor.android.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.privonor.android.stubserver.PrivonorStubServer;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StubServerSmokeTest {
    private PrivonorStubServer stub;
    private ExecutorService executor;

    @Before
    public void setUp() throws Exception {
        stub = new PrivonorStubServer(123).start();
        executor = Executors.newSingleThreadExecutor();
        Server.setHttpClientOverride(stub.httpClient());
    }

    @After
    public void tearDown() {
        Server.setHttpClientOverride(null);
        executor.shutdownNow();
        stub.close();
    }

    @Test
    public void sellableItemsComeFromTheCatalogue() throws Exception {
        final Either<Error, StoreApi.VirtualItems> result = new StoreApi.Api(PrivonorApiAnalytics.of("test"))
                .querySellableItemsAsync(new ProjectId(123), null, 50, 0, List.of("sword", "gold_pack_100"),
                        "de", null, "DE", true, executor)
                .get(10, TimeUnit.SECONDS);

        assertTrue(result.isRight());
        final StoreApi.VirtualItems items = result.getRight();
        assertEquals(List.of("sword", "gold_pack_100"),
                items.getItems().stream().map(StoreApi.VirtualItem::getSku).collect(Collectors.toList()));
        assertFalse(items.hasMore());
        assertEquals(new Locale("en", "US"), items.getGeoLocale().get());
        assertEquals(1, stub.requestCount("/api/v2/project/123/items"));
    }
}
