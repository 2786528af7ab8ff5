// Stand-in for AWS Amplify (com.amplifyframework), whose S3 storage plugin no registry serves and whose
// Kotlin and AWS SDK tree is too heavy for this build.
// No Cognito user pool can be reached here: the plugin only marks that auth was asked for.
package com.amplifyframework.auth.cognito;

import com.amplifyframework.core.plugin.Plugin;

public class AWSCognitoAuthPlugin implements Plugin {
}
