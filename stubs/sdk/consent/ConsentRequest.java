// Stand-in for the consent SDK (package consent): its request parameters; holds nothing.
package consent;

public class ConsentRequest {
    public static class Builder {
        public Builder setTestDevice(String id) {
            return this;
        }

        public ConsentRequest build() {
            return new ConsentRequest();
        }
    }
}
